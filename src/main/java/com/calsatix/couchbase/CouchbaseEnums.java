/*
 * Replication states with fixed integer codes 4 to 7, which the bridge sends to Flutter through
 * statusResponseFactory.
 */
package com.calsatix.couchbase;

public class CouchbaseEnums {
    public enum ReplicationState{
        REPLICATION_FAILED(4),
        INITIALIZED(5),
        REPLICATION_COMPLETE(6),
        REPLICATION_OFFLINE(7);
        final private int value;
        ReplicationState(int value){
            this.value = value;
        }

        public int getIntValue(){
            return value;
        }
    }
}
