// Stand-in for ML Kit's recognised text: one block per line of text read.
package com.google.mlkit.vision.text;

public class Text {
    public static class TextBlock {
        private final String text;

        public TextBlock(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
