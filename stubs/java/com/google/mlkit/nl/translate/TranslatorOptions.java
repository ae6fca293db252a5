// Stand-in for ML Kit's TranslatorOptions: the source and target languages of a translator.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {

    private TranslatorOptions() {
    }

    public static class Builder {

        public Builder setSourceLanguage(String language) {
            return this;
        }

        public Builder setTargetLanguage(String language) {
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions();
        }
    }
}
