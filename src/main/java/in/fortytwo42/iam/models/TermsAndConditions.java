/*
 * Holds one header and paragraph pair of terms text; both start null.
 */
package in.fortytwo42.iam.models;

public class TermsAndConditions {

    private String header;
    private String paragraph;

    public String getHeader() {
        return header;
    }

    public String getParagraph() {
        return paragraph;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setParagraph(String paragraph) {
        this.paragraph = paragraph;
    }
}
