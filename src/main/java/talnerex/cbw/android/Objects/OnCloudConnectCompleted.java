/*
 * Declares a one-method, argument-free callback for receiving a completion notification.
 */
package talnerex.cbw.android.Objects;

public interface OnCloudConnectCompleted {
    void onCloudConnectCompleted();
}
