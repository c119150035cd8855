// Stand-in for com.developer.filepicker.model.DialogConfigs (the file picker library the code
// was written against, not served). It hands on to the served library's constants
// (com.github.angads25:filepicker).
package com.developer.filepicker.model;

public abstract class DialogConfigs extends com.github.angads25.filepicker.model.DialogConfigs {
}
