package no.prisarix.tasklist;

public final class NoteItem {
    public long id;
    public String text;

    public NoteItem(ProducteevApi api) {
        // -1 and null mark a note with no id or text yet.
        id = -1L;
        text = null;
    }
}
