// Stand-in for ML Kit's Translator: no translation model can be had here, so the download fails and
// text comes back untranslated.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public class Translator {

    Translator() {
    }

    public Task<String> translate(String text) {
        return Tasks.forResult(text);
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return Tasks.forException(new Exception("No translation model can be downloaded here"));
    }

    public void close() {
    }
}
