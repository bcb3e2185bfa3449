/*
 * Collects received bytes in a FIFO, cuts fixed-length frames out of it, and builds the 16-byte
 * outgoing frames. parseFrame drains the whole buffer and looks for the first offset where 'A','T'
 * starts and '#' ends a frame of the requested length. It returns that frame and pushes back only
 * the bytes after it; with no match it keeps the last frameLength-1 bytes. Every builder starts
 * from the query frame and overwrites chosen positions.
 */
package com.ralnotra.tech.bpm;

/**
 * 协议解析器
 */
public class ProtocolParser {
    
    // FIFO 缓冲区
    private FifoBuffer buffer;
    
    public ProtocolParser() {
        buffer = new FifoBuffer(Constants.FIFO_BUFFER_SIZE);
    }
    
    /**
     * 添加数据到缓冲区
     */
    public void addData(byte[] data, int length) {
        // Copies only the first length bytes; length must not exceed data.length.
        for (int i = 0; i < length; i++) {
            buffer.push(data[i]);
        }
    }
    
    /**
     * 解析协议帧
     * @return 解析到的完整帧数据，null 表示没有完整帧
     */
    public byte[] parseFrame(int frameLength) {
        // With fewer bytes than one frame, the buffer is left untouched and null is returned.
        if (buffer.size() >= frameLength) {
            int bufferSize = buffer.size();
            byte[] bufferData = new byte[bufferSize];
            
            buffer.pop(bufferData, buffer.size());
            
            // 查找帧头 [AT] (0x41, 0x54) 和帧尾 # (0x23)
            int startIndex = -1;
            // The bound keeps the '#' check inside the array; with 20 bytes and frameLength 16,
            // offsets 0..4 are tried.
            for (int i = 0; i <= bufferSize - frameLength; i++) {
                if (bufferData[i] == 0x41 && bufferData[i + 1] == 0x54) { // 'A', 'T'
                    if (bufferData[i + frameLength - 1] == 0x23) { // '#'
                        startIndex = i;
                        break;
                    }
                }
            }
            
            if (startIndex >= 0) {
                // 提取完整帧
                byte[] frame = new byte[frameLength];
                System.arraycopy(bufferData, startIndex, frame, 0, frameLength);
                
                // 将剩余数据重新放入缓冲区
                int remainingLength = bufferSize - (startIndex + frameLength);
                if (remainingLength > 0) {
                    byte[] remaining = new byte[remainingLength];
                    System.arraycopy(bufferData, startIndex + frameLength, remaining, 0, remainingLength);
                    buffer.push(remaining, remainingLength);
                }
                
                return frame;
            } else {
                // 没有找到完整帧，保留最后一部分数据
                int dataToKeep = Math.max(0, frameLength - 1);
                if (dataToKeep > 0 && bufferSize >= dataToKeep) {
                    byte[] remaining = new byte[dataToKeep];
                    System.arraycopy(bufferData, bufferSize - dataToKeep, remaining, 0, dataToKeep);
                    buffer.push(remaining, dataToKeep);
                }
            }
        }
        
        return null;
    }
    
    /**
     * 构建查询帧 HEX
     */
    public static byte[] buildQueryFrame(int modbusAddr) {
        // Sixteen bytes ending in '#', with the address big-endian at 12..13; modbusAddr 300 gives
        // 0x01, 0x2C.
        return new byte[] {
            0x41, 0x54, 0x00, 0x00,
            0x00, 0x00, 0x04, (byte) 0xC4,
            0x05, 0x46, 0x01, 0x2C,
            (byte) (modbusAddr / 256),
            (byte) (modbusAddr % 256),
            0x00, 0x23
        };
    }
    
    /**
     * 构建控制帧 HEX
     * @param requestedState 期望状态
     */
    public static byte[] buildControlFrame(int modbusAddr, boolean requestedState) {
        byte[] frame = buildQueryFrame(modbusAddr);
        frame[2] = 0x40;
        // Byte 5 carries the requested state as 1 or 0.
        frame[5] = (byte) (requestedState ? 1 : 0);
        return frame;
    }
    
    /**
     * 构建参数设置帧 HEX
     */
    public static byte[] buildSettingsFrame(int modbusAddr, float wdgL, float wdgH, int wrkLen, int op) {
        byte[] frame = buildQueryFrame(modbusAddr);
        frame[2] = 0x24;
        
        // Sent in hundredths, big-endian at 6..7; 12.34 becomes 1234, giving bytes 4 and 210
        // (0xD2).
        float wdglValue = Math.round(wdgL * 100);
        frame[6] = (byte) Math.floor(wdglValue / 256);
        frame[7] = (byte) (wdglValue % 256);
        
        float wdghValue = Math.round(wdgH * 100);
        frame[8] = (byte) Math.floor(wdghValue / 256);
        frame[9] = (byte) (wdghValue % 256);
        
        // Integer division already truncates; wrkLen 600 gives bytes 2 and 88.
        frame[10] = (byte) Math.floor(wrkLen / 256);
        frame[11] = (byte) (wrkLen % 256);
        
        // Only the low byte of op is kept, at position 14.
        frame[14] = (byte) op;
        return frame;
    }
    
    /**
     * 构建恢复出厂设置帧 HEX
     */
    public static byte[] buildResetFrame(int modbusAddr) {
        byte[] frame = buildQueryFrame(modbusAddr);
        frame[2] = 0x25;
        return frame;
    }
    
    /**
     * 构建扩展功能帧 HEX
     */
    public static byte[] buildExtendFrame(int modbusAddr, int delayOnMode, int needDelayMin, int powerOffMin, float wdgL, float wdgH) {
        // Byte 3 holds the mode, bytes 4..5 are fixed, and powerOffMin sits big-endian at 6..7.
        // Below, wdgL in hundredths goes to 8..9, needDelayMin to byte 10, and wdgH in hundredths
        // is split between bytes 11 (high) and 14 (low).
        byte[] frame = buildQueryFrame(modbusAddr);
        frame[2] = 0x5E;
        frame[3] = (byte) delayOnMode;
        frame[4] = 0x10;
        frame[5] = 0x25;
        frame[10] = (byte) needDelayMin;
        
        frame[6] = (byte) Math.floor(powerOffMin / 256);
        frame[7] = (byte) (powerOffMin % 256);
        
        float wdglValue = Math.round(wdgL * 100);
        frame[8] = (byte) Math.floor(wdglValue / 256);
        frame[9] = (byte) (wdglValue % 256);
        
        float wdghValue = Math.round(wdgH * 100);
        frame[11] = (byte) Math.floor(wdghValue / 256);
        frame[14] = (byte) (wdghValue % 256);
        
        return frame;
    }
    
    /**
     * 清空缓冲区
     */
    public void reset() {
        buffer.clear();
    }
    
    /**
     * 获取缓冲区大小
     */
    public int getBufferSize() {
        return buffer.size();
    }
}
