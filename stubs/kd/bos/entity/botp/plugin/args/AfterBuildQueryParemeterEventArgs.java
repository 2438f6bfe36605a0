// Stand-in for the host platform: event args for adding fields to a conversion's source query.
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
    /** The stand-in loads whole source rows, so every field is already there. */
    public void addSrcField(String field) {
    }
}
