package talnerex.cbw.android.Utilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the cloud account API, authorised with the account login token.
 */
public class CloudRequest {
    private String url;
    private String loginToken;

    public CloudRequest(String url, String loginToken) {
        this.url = url;
        this.loginToken = loginToken;
    }

    /**
     * Posts body as a form and returns the whole reply text.
     */
    public String MakePostRequest(String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + loginToken);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(body);
        writer.flush();
        writer.close();
        os.close();
        return FileUtils.readFromInputStream(conn.getInputStream());
    }
}
