/*
 * Writes XML straight into an in-memory string or a file as each call arrives, without building a
 * tree. startElement, the attribute methods and endElement must be called in document order. A
 * stack of open elements tracks nesting, so each new line is indented two spaces per level and
 * endElement knows which tag to close. With a file, close must be called so the buffered bytes
 * reach it.
 */
package no.prisarix.tasklist;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class XmlWriter {

    private String output = "";
    private String current = "";

    /**
     * Open elements, outermost first; its last entry is always the same object as element.
     */
    private ArrayList stack = new ArrayList();
    private XmlElement element = null;
    private BufferedOutputStream stream = null;
    private boolean attrPending = false;

    public XmlWriter() throws IOException {
        current = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        write(false);
    }

    /**
     * The text written so far without a file (see the no-argument constructor); "" with one.
     */
    @Override
    public String toString() {
        return output;
    }

    public XmlWriter(String filename) throws IOException {
        File file = new File(filename);
        // createNewFile does nothing when the file already exists. The FileOutputStream then
        // truncates the file, so its old content is replaced.
        file.createNewFile();
        FileOutputStream fileStream = new FileOutputStream(file);
        stream = new BufferedOutputStream(fileStream);

        current = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        write(false);
    }

    private void write(boolean nl) throws IOException {
        if(nl) {
            // The indent is two spaces per open element beyond the first. With three elements on
            // the stack, the line starts with a newline and four spaces.
            int depth = stack.size() - 1;
            for(int i = 0; i < depth; i++) {
                current = "  " + current;
            }
            current = "\n" + current;
        }

        if(stream == null) output += current;
        else stream.write(current.getBytes());
    }

    private static String replace(String input) {
        // & is replaced first so that the & in later entities is not escaped again, and a newline
        // becomes the !br! marker. replaceAll treats each char as a regex, and none of these six
        // is special there.
        char[] src = { '&', '<', '>', '"', '\'', '\n' };
        String[] trg = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;", "!br!" };
        String value = input;
        for(int i = 0; i < 6; i++) {
            value = value.replaceAll(String.valueOf(src[i]), trg[i]);
        }
        return value;
    }

    private void closeAttribute() throws IOException {
        if(element != null) {
            attrPending = false;
            current = "\"";

            write(false);
        }
    }

    public final void close() throws IOException {
        if(stream != null) stream.close();
    }

    public final void startElement(String element_name) throws IOException {
        // A parent whose start tag is still open gets its > before the child starts.
        if(element != null && element.startTagOpen) {
            //Close previous element
            element.startTagOpen = false;

            current = ">";
            write(false);
        }
        //Create new element
        element = new XmlElement(this, element_name);
        stack.add(element);

        current = "<" + element_name;
        write(true);
    }

    public final void attribute(String name, int value) throws IOException {
        attribute(name, Integer.toString(value));
    }

    public final void attribute(String name, long value) throws IOException {
        attribute(name, Long.toString(value));
    }

    public final void attribute(String name, String value) throws IOException {
        // Writes name="value": the value is escaped by replace, and closeAttribute adds the
        // closing quote. Nothing is written when no element is open.
        if(element != null) { //Start attribute value
            attrPending = true;
            current = " " + name + "=\"";
            write(false);
        }

        if(element != null) {
            if(attrPending) { //Attribute value
                current = replace(value);
            }
            else { //Closing element
                element.startTagOpen = false;
                current = ">" + replace(value);
            }
            write(false);
        }

        closeAttribute(); //Close attribute
    }

    public final void attribute(String name, boolean state) throws IOException {
        if(state) attribute(name, "true");
        else attribute(name, "false");
    }

    public final void endElement() throws IOException {
        int index = stack.size() - 1;
        if(element != null && index >= 0) {
            boolean pop = false;
            // An element whose start tag is still open ends as an empty tag, with /> on the same
            // line. Otherwise </name> goes on a new line. The indent is worked out before the pop,
            // so it matches the start tag's indent.
            if(element.startTagOpen) {
                current = "/>";
                pop = false;
            }
            else {
                current = "</" + element.name + ">";
                pop = true;
            }

            write(pop);

            stack.remove(index);
            index--;

            if(index >= 0) element = (XmlElement)stack.get(index);
            else element = null;
        }
    }
}
