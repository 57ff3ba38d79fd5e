/*
 * Reads comma-separated fields of a string in order, keeping the position in pos so each call
 * returns the next field as text, an int or a scaled number.
 */
package app.device;

public final class TokenReader {
    char[] chars;
    int pos;

    public TokenReader(String text) {
        this.chars = text.toCharArray();
        this.pos = 0;
    }

    /**
     * Empty fields give "", so "a,,b" yields "a", "", "b"; at the end "" is returned every time.
     */
    public final String nextToken() {
        if (this.pos >= this.chars.length) {
            return "";
        }
        int start = this.pos;
        while (this.pos < this.chars.length && this.chars[this.pos] != ',') {
            ++this.pos;
        }
        String string = new String(this.chars, start, this.pos - start);
        if (this.pos < this.chars.length) {
            ++this.pos;
        }
        return string;
    }

    public final int nextScaled(int scale) {
        return Utils.parseScaled(this.nextToken(), scale);
    }

    public final int nextInt() {
        return Utils.parseInt(this.nextToken());
    }

    /**
     * Each skipped field is read and thrown away.
     */
    public final void skipTokens(int count) {
        while (count > 0) {
            this.nextToken();
            --count;
        }
    }
}
