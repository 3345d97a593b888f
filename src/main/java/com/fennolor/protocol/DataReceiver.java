/*
 * Passes each byte array given to onData, with its full length, to the connection's handleData,
 * printing any Exception instead of rethrowing it.
 */
package com.fennolor.protocol;

class DataReceiver extends ByteListener {
    final DeviceConnection connection;

    DataReceiver(DeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onData(byte[] data) {
        try {
            this.connection.handleData(data, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
