// Stand-in for com.developer.filepicker.model.DialogProperties (not served). It is the served
// library's properties (com.github.angads25:filepicker) plus show_hidden_files, which that library
// lacks: the field is kept but not applied (the served dialog always lists hidden files).
package com.developer.filepicker.model;

public class DialogProperties extends com.github.angads25.filepicker.model.DialogProperties {
    public boolean show_hidden_files;
}
