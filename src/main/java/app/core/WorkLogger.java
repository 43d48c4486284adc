package app.core;

public final class WorkLogger {
    private static final WorkLogger INSTANCE = new WorkLogger();

    private WorkLogger() {}

    public static WorkLogger getInstance() {
        return INSTANCE;
    }
}
