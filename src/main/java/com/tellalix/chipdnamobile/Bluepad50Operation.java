/*
 * Represents operations for a Bluepad50 device as two kinds sharing one base type: an Action that
 * only names a step or callback, and a Command that also gathers payload bytes. A Command is
 * filled through its write methods in the order the bytes must appear, then toFrame() wraps the
 * payload with a two-byte header and a CRC-16 trailer.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class Bluepad50Operation {


    static class Bluepad50Action extends Bluepad50Operation {
        private Bluepad50ActionType actionType;

        Bluepad50Action(Bluepad50ActionType actionType) {
            this.actionType = actionType;
        }

        Bluepad50ActionType getActionType() {
            return actionType;
        }

        enum Bluepad50ActionType {
            StartTransaction,
            OnlineAuthorisation,
            OnlineConfirmation,
            OnlineVoid,
            OfflineNotification,
            VoiceReferralNotification,
            MerchantTerminate,
            PinPadTerminate,
            ContactlessConfiguration,
            CloseConnection,
            CheckConfiguration,



            //Callback functions



            SignatureVerificationCallback,
            VoiceReferralCallback,
            IdVerificationCallback,
            PartialApprovalCallback,



            SignatureCaptureCallback
        }
    }

    /**
     * commandByte is the first header byte of every frame; buffer holds the payload, and nothing
     * here clears it, so each write appends.
     */
    static class Bluepad50Command extends Bluepad50Operation {
        static final byte commandByte = (byte)0x01;

        private Bluepad50CommandType commandType;
        private ByteBuffer2 buffer = new ByteBuffer2();

        Bluepad50Command(Bluepad50CommandType commandType) {
            this.commandType = commandType;
        }

        Bluepad50CommandType getCommandType() {
            return commandType;
        }

        /**
         * The cast keeps only the low 8 bits: 0x1234 writes 0x34 and 300 writes 44.
         */
        void writeInt(int value) {
            writeByte((byte)value);
        }



        /**
         * A null list or a null element throws NullPointerException, the latter when the Integer
         * is unboxed.
         */
        void writeIntList(ArrayList<Integer> intList) {
            for (Integer item : intList) {
                writeInt(item);
            }
        }

        void writeByte(byte value) {
            buffer.write(value);
        }

        /**
         * A null or empty string writes nothing; each char passes through writeInt, so '€'
         * (0x20AC) is written as 0xAC.
         */
        void writeString(String string) {
            if(string!=null) {
                char[] chars = string.toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    writeInt(chars[i]);
                }
            }
        }

        /**
         * bytes must not be null, since its length is read.
         */
        void writeBytes(byte[] bytes) {
            buffer.write(bytes, 0, bytes.length);
        }

        // Frame layout: two header bytes, the payload, then the checksum high byte first
        byte[] toFrame() {
            ByteBuffer2 frameBuffer = new ByteBuffer2();
            frameBuffer.write(commandByte);
            frameBuffer.write((byte)0x00);
            frameBuffer.write(buffer.toByteArray(), 0, buffer.size());

            // The checksum covers header and payload but not itself; since shift binds tighter
            // than &, a result of 0xABCD appends 0xAB then 0xCD.
            int crc16 = Crc16.compute(frameBuffer.toByteArray());
            frameBuffer.write((byte)(crc16 >> 8 & 0xFF));
            frameBuffer.write((byte)(crc16  & 0xFF));

            return frameBuffer.toByteArray();
        }

        enum Bluepad50CommandType {
            StartEMVTransaction,
            ContinueEMVTransaction,
            StartContactlessTransaction,
            Abort,
            GetInformation,
            DisplayText,
            GetDateAndTime,
            SetDateAndTime,
            RetrieveNumber,
            SetLanguage,
            RestartDevice,
            CardStatus,
            KeyboardStatus,
            StartFileLoad,
            WriteFile,
            EndFileLoad,
            KeyStatus,
            OnlinePin
        }
    }
}
