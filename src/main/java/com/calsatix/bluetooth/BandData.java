/*
 * Decodes a 60-byte sensor notification holding four packets into eight per-channel integer lists:
 * a running timestamp, three acceleration axes and four quaternion components. The constructor
 * parses one notification, snapshots the lists into processedData and keeps the last timestamp.
 * update parses another notification onto the same lists, continuing from a caller-supplied
 * timestamp and returning the new one. The getters return every value gathered so far, while
 * toString prints only the snapshot taken at construction.
 */
package com.calsatix.bluetooth;

import android.util.Log;

import com.calsatix.helpers.BLEUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BandData {

    /**
     * Packets per notification; each packet adds one entry to every channel list.
     */
    private static final int NUM_OF_PACKETS = 4;

    //TODO clean up magic numbers
    private static final int TIME_STAMP_SIZE = 1;
    private static final int ACCELERATION_SIZE = 2;
    private static final int QUATERNION_SIZE = 4;
    /**
     * Four packets of 23, 7, 23 and 7 bytes: one timestamp byte and three 2-byte acceleration
     * values, plus four 4-byte quaternion values on even packets, so 23+7+23+7 = 60.
     */
    private static final int EXPECTED_DATA_LENGTH = 60;


    /**
     * The eight lists grow in step, one entry per packet, and are never cleared, so index k in
     * each list belongs to the same packet.
     */
    private ArrayList<Integer> time = new ArrayList<>();
    private ArrayList<Integer> accX = new ArrayList<>();  //should be 16 bit 2 byte
    private ArrayList<Integer> accY = new ArrayList<>();
    private ArrayList<Integer> accZ = new ArrayList<>();

    private ArrayList<Integer> quatW = new ArrayList<>();
    private ArrayList<Integer> quatX = new ArrayList<>(); //rotation in x-axis
    private ArrayList<Integer> quatY = new ArrayList<>(); //rotation in y-axis
    private ArrayList<Integer> quatZ = new ArrayList<>();

    //running timestamp, advanced by each packet's time delta
    private int lastTimeStamp;

    /**
     * Rows follow the order time, accX, accY, accZ, quatW, quatX, quatY, quatZ; later update calls
     * do not change this snapshot.
     */
    private final int[][] processedData;


    /**
     * lastTimeStamp is the base that the first packet's delta is added to.
     */
    public BandData(byte[] data, int lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;

        processedData = getSensorDataHelper(data);
    }

    private int[][] getSensorDataHelper(byte[] bandData) {
        // A short array is only logged and parsing still runs; Arrays.copyOfRange zero-pads reads
        // past the end, and throws once a start offset passes the length.
        if (bandData.length < EXPECTED_DATA_LENGTH) {
            Log.e("BAND_DATA", "Unexpected length" + bandData.length);
        }
        parsePushBandPackets(bandData);

        // The inner arrays allocated here are replaced by the list copies below.
        int[][] list = new int[8][NUM_OF_PACKETS];
        list[0] = getIntArray(time);
        list[1] = getIntArray(accX);
        list[2] = getIntArray(accY);
        list[3] = getIntArray(accZ);
        list[4] = getIntArray(quatW);
        list[5] = getIntArray(quatX);
        list[6] = getIntArray(quatY);
        list[7] = getIntArray(quatZ);
        // Row 0 holds exactly four timestamps after the first parse, so index 3 is the last
        // packet's; parsing has already left the field at this value.
        lastTimeStamp = list[0][3];

        return list;
    }

    /**
     * Appends four more packets to the existing lists, restarting the running timestamp from the
     * given value; the returned value is the fourth new timestamp, ready to pass into the next
     * call.
     */
    public int update(byte[] bandData, int lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
        parsePushBandPackets(bandData);
        return this.lastTimeStamp;
    }

    public void parsePushBandPackets( byte[] bandData) {
        if (bandData.length < EXPECTED_DATA_LENGTH) {
            Log.e("BAND_DATA", "Unexpected length" + bandData.length);
        }
        // index is the read offset into bandData and moves past each field as it is decoded.
        int index = 0;

        for (int i = 0; i < NUM_OF_PACKETS; i++) {
            //Buffer each individually, and add according to what data is being passed
            byte[] timeStampBuffer;
            byte[] aXBuffer;
            byte[] aYBuffer;
            byte[] aZBuffer;
            byte[] qWBuffer;
            byte[] qXBuffer;
            byte[] qYBuffer;
            byte[] qZBuffer;

            int timeStampValue;
            int aXValue;
            int aYValue;
            int aZValue;
            int qWValue = 0;
            int qXValue = 0;
            int qYValue = 0;
            int qZValue = 0;

            timeStampBuffer = Arrays.copyOfRange(bandData, index, index + TIME_STAMP_SIZE);
            // Each delta is an unsigned byte, 0..255. For example, a start of 100 with deltas
            // 5, 5, 5, 5 gives timestamps 105, 110, 115, 120.
            timeStampValue = (timeStampBuffer[0] & 0xff) + lastTimeStamp;
            // Writes the field, so each packet's delta builds on the previous packet's timestamp.
            lastTimeStamp = timeStampValue;
            index += TIME_STAMP_SIZE;

            aXBuffer = Arrays.copyOfRange(bandData, index, index + ACCELERATION_SIZE);
            aXValue =  BLEUtils.convertBytesToInt32(aXBuffer, ACCELERATION_SIZE);
            index += ACCELERATION_SIZE;
            aYBuffer = Arrays.copyOfRange(bandData, index, index + ACCELERATION_SIZE);
            aYValue =  BLEUtils.convertBytesToInt32(aYBuffer, ACCELERATION_SIZE);
            index += ACCELERATION_SIZE;
            aZBuffer = Arrays.copyOfRange(bandData, index, index + ACCELERATION_SIZE);
            aZValue =  BLEUtils.convertBytesToInt32(aZBuffer, ACCELERATION_SIZE);
            index += ACCELERATION_SIZE;
            // Packets 0 and 2 start at offsets 0 and 30 and include quaternions; packets 1 and 3
            // start at 23 and 53 and end after acceleration, the last one at offset 60.
            if( i % 2 == 0) {
                //even packets carry four 4-byte quaternion components; odd ones leave them 0
                qWBuffer = Arrays.copyOfRange(bandData, index, index + QUATERNION_SIZE);
                qWValue =  BLEUtils.convertBytesToInt32(qWBuffer, QUATERNION_SIZE);
                index += QUATERNION_SIZE;
                qXBuffer = Arrays.copyOfRange(bandData, index, index + QUATERNION_SIZE);
                qXValue =  BLEUtils.convertBytesToInt32(qXBuffer, QUATERNION_SIZE);
                index += QUATERNION_SIZE;
                qYBuffer = Arrays.copyOfRange(bandData, index, index + QUATERNION_SIZE);
                qYValue =  BLEUtils.convertBytesToInt32(qYBuffer, QUATERNION_SIZE);
                index += QUATERNION_SIZE;
                qZBuffer = Arrays.copyOfRange(bandData, index, index + QUATERNION_SIZE);
                qZValue =  BLEUtils.convertBytesToInt32(qZBuffer, QUATERNION_SIZE);
                index += QUATERNION_SIZE;
            }


            time.add(timeStampValue);
            accX.add( aXValue);
            accY.add(aYValue);
            accZ.add(aZValue);
            // Odd packets store zero here so every list still gains one entry per packet.
            quatW.add(qWValue);
            quatX.add(qXValue);
            quatY.add(qYValue);
            quatZ.add(qZValue);
        }
    }

    /**
     * After construction this is the fourth packet's timestamp; after update, it is the fourth
     * timestamp of that call.
     */
    public int getCurrentTime() {
        return lastTimeStamp;
    }

    public int[] getTime() {
        return getIntArray(time);
    }

    public int[] getAccX() { return getIntArray(accX); }

    public int[] getAccY() { return getIntArray(accY); }

    public int[] getAccZ() { return getIntArray(accZ); }


    public int[] getQuatW() { return getIntArray(quatW); }

    public int[] getQuatX() { return getIntArray(quatX); }

    public int[] getQuatY() { return getIntArray(quatY); }

    public int[] getQuatZ() { return getIntArray(quatZ); }

    private Integer[] convertToIntegerArray(int[] array) {
        Integer[] newArray = new Integer[array.length];
        for(int i = 0; i < array.length; i++) {
            newArray[i] = array[i];
        }
        return newArray;
    }

    /**
     * Unboxes the list into a new int array, so later parsing does not change what callers
     * received.
     */
    private int[] getIntArray(ArrayList<Integer> list) {
        return list.stream().mapToInt(i -> i).toArray();
    }

    /**
     * True only when at least one packet is stored and all seven other channels have as many
     * entries as the timestamps.
     */
    public boolean isValidForNonRealTime() {
        int standardSize = getTime().length;
        if(standardSize < 1) {
            return false;
        }
        else if (getQuatW().length != standardSize) {
            return false;
        }
        else if (getQuatX().length != standardSize) {
            return false;
        }
        else if (getQuatY().length != standardSize) {
            return false;
        }
        else if (getQuatZ().length != standardSize) {
            return false;
        }
        else if (getAccX().length != standardSize) {
            return false;
        }
        else if (getAccY().length != standardSize) {
            return false;
        }
        else if (getAccZ().length != standardSize) {
            return false;
        }
        return true;
    }

    /**
     * Prints one labelled line per row of processedData, with the label chosen by row position and
     * the values separated by spaces.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for(int[] allData : processedData) {
            if(i == 0) {
                builder.append("TIMESTAMP: ");
            }
            if(i == 1) {
                builder.append("ACCX: ");
            }
            if(i == 2) {
                builder.append("ACCY: ");
            }
            if(i == 3) {
                builder.append("ACCZ: ");
            }
            if(i == 4) {
                builder.append("QUATW: ");
            }
            if(i == 5) {
                builder.append("QUATX: ");
            }
            if(i == 6) {
                builder.append("QUATY: ");
            }
            if(i == 7) {
                builder.append("QUATZ: ");
            }
            for(int data: allData) {
                builder.append(data ).append(" ");
            }
            builder.append("\n");
            i++;
        }
        return builder.toString();
    }

}
