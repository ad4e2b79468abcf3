/*
 * Storage contract for the ROM list: list all entries, add one, find one by name, or remove one.
 */
package app.gartavex;

import java.util.List;

public interface RomListDao
{
    List<RomEntry> getAll();

    void insert(final RomEntry entry);

    RomEntry findByName(final String name);

    void delete(final RomEntry entry);
}
