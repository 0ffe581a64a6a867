package no.prisarix.tasklist;

public final class TaskHolder {
    public long taskId;
    public String title;

    public TaskHolder(ProducteevApi api) {
        // -1 and null mark a holder with no task assigned yet.
        taskId = -1L;
        title = null;
    }
}
