// Stand-in for the PrettyDialog library, which no reachable registry serves: the callback of a
// dialog button.
package libs.mjn.prettydialog;

public interface PrettyDialogCallback {
    void onClick();
}
