/*
 * Immutable LogEntry built by LogEntry.parse, holding the four decoded fields with value-based
 * equality and hashing.
 */
package com.eltetia.android.ota_client.access_log;

final class LogEntryValue extends LogEntry 
{

    private final int index;
    private final String key;
    private final long date;
    private final String status;

    /**
     * Rejects a null key or status up front, so equals and hashCode can dereference them without
     * checks.
     */
    LogEntryValue(int index, String key, long date, String status) {
        this.index = index;
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        this.key = key;
        this.date = date;
        if (status == null) {
            throw new NullPointerException("Null status");
        }
        this.status = status;

    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public String getStatusCode() {
        return status;
    }

    @Override
    public String toString() {
        return "AccessLogEntry{" +
                "id=" + index +
                ", key=" + key +
                ", date=" + date +
                ", status=" + status +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any LogEntry through its getters, so equality holds across
        // implementations that hold the same four values.
        if (o instanceof LogEntry) {
            LogEntry that = (LogEntry) o;
            return (this.index == that.getIndex())
                    && (this.key.equals(that.getKey()))
                    && (this.date == that.getDate())
                    && (this.status.equals(that.getStatusCode()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes in each field in turn: multiply by 1000003, then XOR with the field's hash; the
        // 64-bit result is truncated to int.
        long h = 1;
        h *= 1000003;
        h ^= this.index;
        h *= 1000003;
        h ^= this.key.hashCode();
        h *= 1000003;
        // Folds the long into its hash by XORing its high 32 bits onto it.
        h ^= (this.date >>> 32) ^ this.date;
        h *= 1000003;
        h ^= this.status.hashCode();
        return (int) h;
    }
}
