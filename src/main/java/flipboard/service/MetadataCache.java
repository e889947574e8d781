/*
 * Holds a database row's metadata map, loaded lazily from the source's table on the first
 * getMetadata call and parsed from JSON by restore. Loading runs as a database task that queries
 * the row by the source id. A missing row, a null blob or any exception during the query leaves an
 * empty map rather than null. toString never triggers a load, while equals loads and compares the
 * maps of both sides.
 */
package flipboard.service;

import android.support.v4.util.ArrayMap;

import flipboard.base.JsonParser;
import flipboard.toolbox.StringFormatter;
import flipboard.util.Logger2;

import java.util.Map;

public final class MetadataCache {
    static final Logger2 LOG = FlipboardManager.getInstance().log;

    Map<String, Object> metadata;
    KeyedItem source;

    public MetadataCache(KeyedItem source) {
        this.source = source;
    }

    final Map<String, Object> getMetadata() {
        if (metadata == null) {
            FlipboardManager.getInstance().runDatabaseTask(source.getTableName(), new DatabaseHandler() {
                @Override
                public final void populate() {
                    try {
                        query(StringFormatter.format("select metadata from %s where id=?", tableName),
                                String.valueOf(source.getId()));

                        if (cursor.moveToNext()) {
                            restore(getBlob("metaData"));
                        }
                    } catch (Exception e) {
                        LOG.warn("Unexpected exception: %s loading %s.%d.metadata", e, tableName, source.getId());
                    }
                    // Sets an empty map even when the query threw or found no row.
                    if (metadata == null) {
                        metadata = new ArrayMap<>();
                    }
                }
            });
        }
        return metadata;
    }

    /**
     * A null blob gives an empty map; otherwise the parsed JSON replaces any map already held.
     */
    public final void restore(byte[] bytes) {
        if (bytes != null) {
            metadata = JsonParser.fromJson(bytes, Map.class);
        } else {
            metadata = new ArrayMap<>();
        }
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof MetadataCache) && getMetadata().equals(((MetadataCache) other).getMetadata());
    }

    @Override
    public final String toString() {
        return metadata == null ? "<not loaded>" : JsonParser.toJson(metadata);
    }
}
