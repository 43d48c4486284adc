package app.core;

/** A job that an ErrorHandler reports to. */
public interface TaskJob {
}
