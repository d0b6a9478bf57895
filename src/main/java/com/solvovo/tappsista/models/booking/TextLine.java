/*
 * Holds a title and a text for display, and rewrites the text once when the object is built.
 */
package com.solvovo.tappsista.models.booking;

public class TextLine {

    private String title;
    private String text;

    public String getTitle() {
        return title;
    }

    public TextLine(String title, String text){
        this.title = title;
        // Each underscore becomes a newline followed by a space, so "a_b" becomes "a\n b". A null
        // text throws here, and setText skips this rewrite.
        if(text.contains("_")){
            this.text = text.replace("_", "\n ");
        }else{
            this.text = text;
        }

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
