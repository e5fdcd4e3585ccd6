/*
 * Gates app entry behind the app password and can import settings first. When launched with a data
 * URI, it reads that file, takes the settings text (plain, or decrypted from an encrypted block),
 * then imports and saves it. Stored settings are loaded next. If no password is set, it goes
 * straight to the main activity. Otherwise it waits for a matching entry.
 */
package talnerex.cbw.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import talnerex.cbw.android.Utilities.FileUtils;

public class LoginActivity extends Activity {

	Context context;
	AppDelegate delegate;
	EditText text;

	/**
	 * Base64-decodes the input and decrypts it with DES under a fixed key, returning the result as
	 * a default-charset string. Any failure, such as bad Base64, bad padding or a wrong key,
	 * returns "".
	 */
	public static String decryptIt(String code) {
		try {
			String key = "XyCBW!m0";

			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey theKey = keyFactory.generateSecret(keySpec);
			byte[] encryptedWithoutB64 = Base64.decode(code, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, theKey);
			byte[] plainTextPwdBytes = (cipher.doFinal(encryptedWithoutB64));
			return new String(plainTextPwdBytes);
		}
		catch (Exception e) {
			return "";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.login_activity);
		setTitle(R.string.login_title);
		delegate = (AppDelegate) getApplicationContext();

		Uri uri = getIntent().getData();
		ContentResolver resolver = getContentResolver();

		if (uri != null) {
			try {
				String sync = FileUtils.readFromInputStream(resolver.openInputStream(uri));
				String theNewSettings;
				// Two formats. Plain text starts at the first "{". Otherwise the text between
				// "Settings: " (10 characters, hence +10) and " end" is decrypted, and the part
				// from its first "{" is kept. If decryption gives "", indexOf returns -1,
				// substring throws and the catch below skips the import.
				if (sync.contains("{")) {
					theNewSettings = sync.substring(sync.indexOf("{"));
				}
				else {
					int secondIndex = sync.indexOf("Settings: ");
					String theText = sync.substring(secondIndex + 10, sync.indexOf(" end"));
					theText = decryptIt(theText);
					int firstIndex = theText.indexOf("{");
					theNewSettings = theText.substring(firstIndex);
				}
				// Order matters: the string is set, applied and persisted before load() below
				// reads the stored settings.
				delegate.settings = theNewSettings;
				delegate.importSettings();
				delegate.save();
			}
			catch (Exception e) {
				System.out.println("ERROR!!");
				e.printStackTrace();
			}
		}
		delegate.load();

		Button okay = (Button) findViewById(R.id.login_okay);
		text = (EditText) findViewById(R.id.enter_password_edit_text);

		// An empty app password means no lock, so the prompt is skipped.
		if (delegate.getPassword().equals("")) {
			startActivity(new Intent(this, ControlByWebActivity.class));
			finish();
			return;
		}


		okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (text.getText().toString().equals(delegate.getPassword())) {
					// Marked unlocked before the main activity starts so it opens without another
					// prompt.
					delegate.setUnlocked(true);
					Intent intent = new Intent(context, ControlByWebActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else {
					Toast.makeText(context, "Incorrect Password", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
