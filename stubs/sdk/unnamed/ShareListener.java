/*
 * Stand-in for the QQ share SDK's result listener (see QqShareClient).
 */
package unnamed;

public interface ShareListener {
    void onComplete(Object response);

    void onError(ShareError error);

    void onCancel();
}
