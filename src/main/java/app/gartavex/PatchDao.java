/*
 * Storage contract for ROM patches: save one, or look one up by its name.
 */
package app.gartavex;

public interface PatchDao
{
    void insert(final RomPatch patch);

    RomPatch findByName(final String name);
}
