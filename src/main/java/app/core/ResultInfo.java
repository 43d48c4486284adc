/*
 * Names the request that a status change is about, by its id.
 */
package app.core;

public final class ResultInfo {
    public final String id;

    public ResultInfo(String id) {
        this.id = id;
    }
}
