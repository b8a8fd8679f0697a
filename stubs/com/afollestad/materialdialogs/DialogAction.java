// Stand-in for MaterialDialogs 0.9 (com.afollestad.materialdialogs.DialogAction), which needs the
// old support library: the three buttons of a MaterialDialog.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
