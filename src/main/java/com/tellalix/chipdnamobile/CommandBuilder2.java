/*
 * Builds the messages sent to the device, one static factory per command, with no state shared
 * between calls. Most factories fill a TlvBlock whose ID is the command code times 256, adding
 * fields made from digit or hex strings that HexConverter packs two characters per byte. They then
 * hand the block to wrapCommand, which encodes it and attaches the body and a checksum over it.
 * The two init commands instead carry fixed byte strings and never pass through wrapCommand.
 * Settings and online-result payloads are first built as hex text through encodeTlv, and OTA
 * commands share otaPayload.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

class CommandBuilder2
{
    /**
     * Sends a fixed byte string with packet type None and sets no checksum here, unlike commands
     * that go through wrapCommand.
     */
    static CommandMessage initSessionCommand()
    {
        CommandMessage commandMessage = new CommandMessage(BBPOSConsts.BBPOSCommandType.CommandInitSession, BBPOSConsts.BBPOSPacketType.None);

        commandMessage.setData(HexConverter.hexToBytes("5507003F000003E801CE"));

        return commandMessage;
    }

    /**
     * Like initSessionCommand, it carries a fixed byte string with packet type None and never
     * calls wrapCommand.
     */
    static CommandMessage initBluetoothCommand()
    {
        CommandMessage commandMessage = new CommandMessage(BBPOSConsts.BBPOSCommandType.CommandInitBluetooth, BBPOSConsts.BBPOSPacketType.None);

        commandMessage.setData(HexConverter.hexToBytes("AA508000031003E84BBB"));

        return commandMessage;
    }

    static CommandMessage deviceInfoCommand()
    {
        // Multiplying by 256 moves the command code into the high byte and leaves the low byte
        // zero; a code of 3 gives 768. Every factory below derives its block ID this way.
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestDeviceInfo.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // The value is a fixed concatenation of bytes under the same field that emvSettingCommand
        // fills from its tags argument.
        data.add(57098, HexConverter.hexToBytes("DF834FD3DF25D7DF12D5D6DF3ADF5EDF5DD8DF8239DF8237DADBDF3FDF40DF8227DF8228DF826EDF05DF06DF07"));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestDeviceInfo, data);
    }

    static CommandMessage capkListCommand(String ridIndex)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestCAPKList.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // ridIndex must be an even-length hex string because hexToBytes packs two characters per
        // byte.
        data.add(14647882, HexConverter.hexToBytes(ridIndex));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestCAPKList, data);
    }

    /**
     * Encodes the block once and reuses the same byte array for both the data and the checksum, so
     * the checksum always matches the body that is sent.
     */
    static CommandMessage wrapCommand(BBPOSConsts.BBPOSCommandType commandType, TlvBlock command)
    {
        CommandMessage commandMessage = new CommandMessage(commandType);

        byte[] body = TlvEncoder.encode(command);

        commandMessage.setData(body);

        commandMessage.setChecksum(ValueFormatter.computeChecksum(body));

        return commandMessage;
    }

    static CommandMessage setAmountCommand(long amount, long cashback, Currency currency)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandSetAmount.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // The amount becomes twelve zero-padded decimal digits packed two per byte. For example,
        // 1234 gives "000000001234", which packs to six bytes ending 12 34. A value with more than
        // twelve digits widens the string instead of being cut.
        data.add(40706, HexConverter.hexToBytes(String.format("%012d", amount)));

        data.add(40707, HexConverter.hexToBytes(String.format("%012d", cashback)));

        // The leading "0" pads a three-digit numeric code to four digits, so "123" becomes "0123"
        // and packs to the two bytes 01 23.
        data.add(24362, HexConverter.hexToBytes(String.format("0%s", currency.getNumericCode())));

        // The exponent is written as two decimal digits in one byte, so 2 becomes "02".
        data.add(24374, HexConverter.hexToBytes(String.format("%02d", currency.getExponent())));

        data.add(57138, HexConverter.hexToBytes(String.format(ValueFormatter.formatCharCode(currency.getCharCode()))));

        // timeout
        data.add(57189, HexConverter.hexToBytes("0060"));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandSetAmount, data);
    }

    static CommandMessage startEmvCommand(boolean forceOnline, long amount, long cashback, Currency currency, int merchantServiceLevel, int supportedEMVApplications, String tags, boolean skipPan, Date time)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandStartEMV.getCode() * 256;

        // when skipping the PAN, the second byte of the tag list is replaced with 0x28
        String maskTag = skipPan ? tags.substring(0, 2) + "28" + tags.substring(4) : tags;

        TlvBlock data = new TlvBlock(commandID);

        // "%02x" writes the value in hex, not decimal, so 10 becomes "0a". Values of 256 or more
        // produce three digits.
        data.add(57102, HexConverter.hexToBytes(String.format("%02x", supportedEMVApplications)));

        data.add(57120, HexConverter.hexToBytes(forceOnline ? "01" : "00"));

        data.add(156, HexConverter.hexToBytes(String.format("%02x", merchantServiceLevel)));

        data.add(57092, HexConverter.hexToBytes(ValueFormatter.formatDate(time)));

        data.add(40755, HexConverter.hexToBytes(maskTag));

        data.add(57184, HexConverter.hexToBytes("0060"));

        data.add(57185, HexConverter.hexToBytes("0060"));

        data.add(57188, HexConverter.hexToBytes("0060"));

        data.add(57191, new byte[] { -103, -103 });

        // These amount and currency fields are encoded exactly as in setAmountCommand.
        data.add(40706, HexConverter.hexToBytes(String.format("%012d", amount)));

        data.add(40707, HexConverter.hexToBytes(String.format("%012d", cashback)));

        data.add(24362, HexConverter.hexToBytes(String.format("0%s", currency.getNumericCode())));

        data.add(24374, HexConverter.hexToBytes(String.format("%02d", currency.getExponent())));

        data.add(57138, HexConverter.hexToBytes(String.format(ValueFormatter.formatCharCode(currency.getCharCode()))));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandStartEMV, data);
    }

    static CommandMessage checkCardResultCommand(boolean success)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.ResponseCheckCardResult.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // "00" reports success and "01" reports failure. finalConfirmCommand and
        // msrPinResultCommand use the same encoding on the same field.
        data.add(222, HexConverter.hexToBytes(success ? "00" : "01"));

        CommandMessage commandMessage = wrapCommand(BBPOSConsts.BBPOSCommandType.ResponseCheckCardResult, data);

        // The message is marked as not waiting for a reply from the device.
        commandMessage.setExpectsReply(false);

        return commandMessage;
    }

    static CommandMessage accountSelectCommand(int accountType)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEnableAccountSelectMode.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // "%02d" writes decimal digits that are then packed as hex, so 12 becomes the single byte
        // 0x12.
        data.add(14648845, HexConverter.hexToBytes(String.format("%02d", accountType)));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableAccountSelectMode, data);
    }

    static CommandMessage displayPromptCommand(String appLabel, BBPOSConsts.BBPOSDisplayType displayType, int timeout)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandDisplayPromptOnDevice.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        //DF8521 timeout
        data.add(14648609, HexConverter.hexToBytes(String.format("%04d", timeout)));

        //DF8522 appLabel
        data.add(14648610, HexConverter.textToBytes(appLabel));

        //DF8523 display type
        data.add(14648611, HexConverter.hexToBytes(String.format("%02d", displayType.getValue())));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandDisplayPromptOnDevice, data);
    }

    static CommandMessage cancelProcessCommand(BBPOSConsts.BBPOSCommandType commandType)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandCancelProcess.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        //DF59 abort command
        String abortCommand;

        // Chooses the abort code from the command that is currently in progress. Several commands
        // share one code, such as ResponseRequestCard and CommandRequestEMVCardData.
        switch(commandType)
        {
            case ResponseRequestCard:
            case CommandRequestEMVCardData:
                abortCommand = "8100";
                break;

            case CommandRequestEnableAmountEntryMode:
                abortCommand = "8202";
                break;

            case CommandSetAmount:
                abortCommand = "8206";
                break;

            case CommandDisplayPromptOnDevice:
                abortCommand = "8134";
                break;

            case CommandRequestEnableAccountSelectMode:
            case ResponseReturnAccountSelectResult:
                abortCommand = "8130";
                break;

            case CommandRequestEnableMSRPinEntryMode:
                abortCommand = "8104";
                break;

            case ResponseTransactionResult:
                abortCommand = "8227";
                break;

            default:
                // Any command without its own code aborts with its own code written as four
                // lowercase hex digits; a code of 0x1A gives "001a".
                abortCommand = String.format("%04x", commandType.getCode());
                break;
        }

        data.add(57177, HexConverter.hexToBytes(abortCommand));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandCancelProcess, data);
    }

    static CommandMessage typeStatusCommand(BBPOSConsts.BBPOSCommandType commandType)
    {
        // Unlike the other factories, this one takes its ID and type from the argument.
        int commandID = commandType.getCode() * 256;

        // The body is an empty block, so only the command type itself is encoded.
        CommandMessage commandMessage = wrapCommand(commandType, new TlvBlock(commandID));

        commandMessage.setExpectsReply(false);
        // The message is tagged as a reply to the given type and is not waiting for an answer.
        commandMessage.setResponseTo(commandType);

        return commandMessage;
    }

    static CommandMessage amountEntryCommand(Currency currency)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEnableAmountEntryMode.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // Only the currency fields are sent. They use the same encoding as setAmountCommand but
        // carry no amount.
        data.add(24362, HexConverter.hexToBytes(String.format("0%s", currency.getNumericCode())));

        data.add(24374, HexConverter.hexToBytes(String.format("%02d", currency.getExponent())));

        data.add(57138, HexConverter.hexToBytes(String.format(ValueFormatter.formatCharCode(currency.getCharCode()))));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableAmountEntryMode, data);
    }

    static CommandMessage msrPinEntryCommand()
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        //timeout
        data.add(57185, HexConverter.hexToBytes(String.format("%04d", 10)));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode, data);
    }

    static CommandMessage msrPinResultCommand(boolean success)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.ResponseReturnMSRPin.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        data.add(222, HexConverter.hexToBytes(success ? "00" : "01"));

        CommandMessage commandMessage = wrapCommand(BBPOSConsts.BBPOSCommandType.ResponseReturnMSRPin, data);

        commandMessage.setExpectsReply(false);

        return commandMessage;
    }

    static CommandMessage finalConfirmCommand(boolean confirmed)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandReturnFinalConfirmResult.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // Unlike checkCardResultCommand, this message keeps whatever reply expectation
        // CommandMessage starts with.
        data.add(222, HexConverter.hexToBytes(confirmed ? "00" : "01"));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandReturnFinalConfirmResult, data);
    }

    static CommandMessage emvSettingCommand(String startTag, String tags)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEMVSetting.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        data.add(57098, HexConverter.hexToBytes(tags));

        // A null startTag leaves out this field, so only the tag list is sent.
        if(startTag != null)
        {
            // The start tag is read as hex, incremented and left-padded with zeros to eight hex
            // characters, giving four bytes. For example, "1F" becomes 32, then "20", then
            // "00000020". A non-hex startTag, or one above the int range, makes parseInt throw.
            data.add(14648188, HexConverter.hexToBytes(String.format("%1$8s", Integer.toHexString(Integer.parseInt(startTag, 16) + 1)).replace(' ', '0')));
        }

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVSetting, data);
    }

    static CommandMessage emvReportListCommand()
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEMVReportList.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // The request carries an empty block.
        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVReportList, data);
    }

    static CommandMessage emvReportCommand(String emvReportIndex)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEMVReport.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        data.add(57124, HexConverter.hexToBytes(emvReportIndex));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVReport, data);
    }

    static CommandMessage setEmvSettingsCommand(Hashtable<String, String> settings)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        StringBuilder builder = new StringBuilder();

        // Each remaining entry is appended as tag, one length byte, then value. The Hashtable's
        // iteration order decides the order of fields in the payload.
        for(String key : settings.keySet())
        {
            // The TerminalCapabilities tag is always left out of the payload, whatever value the
            // map holds for it.
            if(!key.equals(BBPOSConsts.BBPOSTag.TerminalCapabilities.getTag()))
                builder.append(encodeTlv(key, settings.get(key)));
        }
        data.add(225, HexConverter.hexToBytes(builder.toString()));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting, data);
    }

    static CommandMessage setEmvAppCommand(TerminalConfigurationApplication config)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        StringBuilder builder = new StringBuilder();

        HashMap<String, String> properties = config.getProperties();

        // The AID is written first, ahead of the properties, whose HashMap iteration order is
        // unspecified.
        builder.append(encodeTlv(BBPOSConsts.BBPOSConfigAppTag.AID.getTag(), config.getAid()));

        for(String key : properties.keySet())
        {
            if(!key.equals(BBPOSConsts.BBPOSTag.TerminalCapabilities.getTag()))
                builder.append(encodeTlv(key, properties.get(key)));
        }

        data.add(225, HexConverter.hexToBytes(builder.toString()));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting, data);
    }

    static CommandMessage setEmvAppWithEndCommand(TerminalConfigurationApplication config)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        StringBuilder builder = new StringBuilder();

        HashMap<String, String> properties = config.getProperties();

        builder.append(encodeTlv(BBPOSConsts.BBPOSConfigAppTag.AID.getTag(), config.getAid()));

        for(String key : properties.keySet())
        {
            // The TerminalCapabilities tag is skipped here, as it is in setEmvSettingsCommand.
            if(!key.equals(BBPOSConsts.BBPOSTag.TerminalCapabilities.getTag()))
                builder.append(encodeTlv(key, properties.get(key)));
        }
        // end
        builder.append(encodeTlv(BBPOSConsts.BBPOSConfigAppTag.AID.getTag(), "ffffffffffffffff"));

        data.add(225, HexConverter.hexToBytes(builder.toString()));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetEMVSetting, data);
    }

    /**
     * Builds hex text made of the tag, the value's byte count as two hex digits, and the value.
     * For example, "A0000000" has eight characters, so its length is "04". Lengths of 256 bytes or
     * more produce three digits, and an odd-length value loses its last half-byte from the count.
     */
    private static String encodeTlv(String tag, String value)
    {
        return tag + String.format("%1$2s", Integer.toHexString(value.length() / 2)).replace(' ', '0') + value;
    }

    static CommandMessage setCapkCommand(Hashtable<String, String> properties)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestSetCAPK.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        //DF824A CAPK Location
        data.add(14647882, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.CAPKeyLocation.getTag())));

        //DF824B RID
        data.add(14647883, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.RID.getTag())));

        //9F22 CA Public Key Index
        data.add(40738, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.CAPKeyIndex.getTag())));

        //DF824D Key Exponent
        data.add(14647885, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.CAPKeyExponent.getTag())));

        //DF8250 Key Size
        data.add(14647888, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.CAPKeySize.getTag())));

        //DF824E Key Modulus
        data.add(14647886, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.CAPKeyModulus.getTag())));

        //DF824F Key Checksum
        data.add(14647887, HexConverter.hexToBytes(properties.get(BBPOSConsts.BBPOSTag.CAPKeyChecksum.getTag())));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestSetCAPK, data);
    }

    static CommandMessage onlineResultCommand(AuthResponse onlineResult)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandReturnOnlineProcessResult.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // With no result, or an Empty one, the response carries only an 8a entry of zero length,
        // "8a00".
        if(onlineResult == null || onlineResult.getResult() == OnlineResult.Empty)
        {
            data.add(57147, HexConverter.hexToBytes(encodeTlv("8a", "")));
        }
        else
        {
            List<ICCTag> tags = onlineResult.getTags();
            // A non-empty result with no tags sends only an 8a derived from the result, as below.
            if(tags == null || tags.isEmpty())
            {
                // Approved, PartialApproval and VoiceReferralRequired map to "3030", and every
                // other result maps to "3035".
                data.add(57147, HexConverter.hexToBytes(encodeTlv("8a", (onlineResult.getResult() == OnlineResult.Approved || onlineResult.getResult() == OnlineResult.PartialApproval || onlineResult.getResult() == OnlineResult.VoiceReferralRequired) ? "3030" : "3035")));
            }
            else
            {
                StringBuilder tagString = new StringBuilder();
                boolean authCodeFound = false;

                // Tag IDs are matched without regard to case. IDs other than 0x91, 0x8a and
                // IssuerScriptData are dropped, and matched tags are appended in list order.
                for(ICCTag tag : tags)
                {
                    if("0x91".compareToIgnoreCase(tag.getID()) == 0)
                    {
                        tagString.append(encodeTlv("91", tag.getValue()));
                    }
                    else if("0x8a".compareToIgnoreCase(tag.getID()) == 0)
                    {
                        tagString.append(encodeTlv("8a", tag.getValue()));
                        // When this flag is set, the response code is not added a second time
                        // below. If the list has more than one 0x8a tag, each one is still
                        // included.
                        authCodeFound = true;
                    }
                    else if("IssuerScriptData".compareToIgnoreCase(tag.getID()) == 0)
                    {
                        String script = tag.getValue();

                        if(script.startsWith("71"))
                        {
                            // The first four hex characters, assumed to be a one-byte tag and a
                            // one-byte length, are removed and the length is worked out again. For
                            // example, "7105AABBCCDDEE" becomes "7105" followed by "AABBCCDDEE".
                            // Any script that does not start with "71" is sent as 72.
                            tagString.append(encodeTlv("71", script.substring(4)));
                        }
                        else
                        {
                            tagString.append(encodeTlv("72", script.substring(4)));
                        }
                    }
                }

               // With no 0x8a among the tags, a response code derived from the result is appended
               // last.
               if(!authCodeFound)
                    tagString.append(encodeTlv("8a", (onlineResult.getResult() == OnlineResult.Approved || onlineResult.getResult() == OnlineResult.PartialApproval || onlineResult.getResult() == OnlineResult.VoiceReferralRequired) ? "3030" : "3035"));

                data.add(57147, HexConverter.hexToBytes(tagString.toString()));
            }
        }

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandReturnOnlineProcessResult, data);
    }

    static CommandMessage enableCheckCardCommand(int msgType)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // Like supportedEMVApplications in startEmvCommand, msgType is written in hex.
        data.add(57102, HexConverter.hexToBytes(String.format("%02x", msgType)));

        data.add(57184, HexConverter.hexToBytes("0060")); // 60 seconds

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode, data);
    }

    static CommandMessage emvCardDataCommand()
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestEMVCardData.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // The field values are fixed and this command takes no arguments.
        data.add(57123, HexConverter.hexToBytes("00"));
        data.add(57188, HexConverter.hexToBytes("0120")); // 120 seconds
        data.add(57184, HexConverter.hexToBytes("0120")); // 120 seconds

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestEMVCardData, data);
    }

    static CommandMessage printReceiptCommand(int timeoutRemaining)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandRequestPrintReceipt.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // "%02d" sends decimal digits packed as hex, so 45 becomes the byte 0x45. Values of 100 or
        // more produce three digits.
        data.add(57113, HexConverter.hexToBytes(String.format("%02d", timeoutRemaining)));

        data.add(57186, HexConverter.hexToBytes("0060")); // 60 seconds

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandRequestPrintReceipt, data);
    }

    static CommandMessage receiptContentCommand(ByteBuffer2 content)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandReturnReceiptContent.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        data.add(14647842, HexConverter.hexToBytes("00"));

        data.add(14647843, HexConverter.hexToBytes("00"));

        // The receipt bytes are added as they are, with no hex conversion, after two fixed
        // one-byte fields.
        data.add(57116, content.toByteArray());

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandReturnReceiptContent, data);
    }

    static CommandMessage selectApplicationResultCommand(int index)
    {
        int commandID = BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        // The index is written in hex, so 10 becomes "0a".
        data.add(57124, HexConverter.hexToBytes(String.format("%02x", index)));

        return wrapCommand(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult, data);
    }


    //region OTA

    private static TlvBlock otaPayload(ArrayList<TlvBlock> tagValues)
    {
        // Every OTA factory builds its block here. The fixed four-zero-byte field always comes
        // first, followed by each given block's tag and value in list order.
        int commandID = BBPOSConsts.BBPOSCommandType.OTACommandID.getCode() * 256;

        TlvBlock data = new TlvBlock(commandID);

        data.add(221, new byte[] { 0, 0, 0, 0 });

        for(TlvBlock tagValue : tagValues)
        {
            data.add(tagValue.getTag(), tagValue.getValue());
        }

        return data;
    }

    static CommandMessage otaStatusCommand(int type)
    {
        ArrayList<TlvBlock> tagValues = new ArrayList<>();

        tagValues.add(new TlvBlock(57135, BBPOSConsts.otaStatusPrefix));
        // The cast keeps only the low eight bits of type, so 300 is sent as 44.
        tagValues.add(new TlvBlock(57203, new byte[] {(byte)type }));

        TlvBlock data = otaPayload(tagValues);

        return wrapCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, data);
    }

    static CommandMessage otaFirmwareCommand(Hashtable<String, byte[]> properties)
    {
        ArrayList<TlvBlock> tagValues = new ArrayList<>();

        tagValues.add(new TlvBlock(57135, BBPOSConsts.otaFirmwarePrefix));

        for(String key : properties.keySet())
        {
            // The value whose key matches the DataType tag, compared without regard to case, is
            // also copied under 57195. It is added just before its own entry.
            if(key.equalsIgnoreCase(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getTag()))
                tagValues.add(new TlvBlock(57195, properties.get(key)));

            // Each key is read as a hex tag number, so a key that is not hex makes parseInt throw.
            // Entries follow the Hashtable's iteration order.
            tagValues.add(new TlvBlock(Integer.parseInt(key, 16), properties.get(key)));
        }

        TlvBlock data = otaPayload(tagValues);

        return wrapCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, data);
    }

    static CommandMessage otaDataCommand(byte[] encoded)
    {
        ArrayList<TlvBlock> tagValues = new ArrayList<>();

        tagValues.add(new TlvBlock(57135, BBPOSConsts.otaDataPrefix));
        // The encoded bytes use the same field that otaStartCommand and otaEndCommand fill from
        // SC.
        tagValues.add(new TlvBlock(57195, encoded));

        TlvBlock data = otaPayload(tagValues);

        return wrapCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, data);
    }

    static CommandMessage otaStartCommand(byte[] SC, byte[] DFA811, byte[] FWV, byte[] DFA813)
    {
        ArrayList<TlvBlock> tagValues = new ArrayList<>();

        tagValues.add(new TlvBlock(57135, BBPOSConsts.otaStartPrefix));
        tagValues.add(new TlvBlock(57195, SC));
        tagValues.add(new TlvBlock(57193, DFA811));
        tagValues.add(new TlvBlock(57196, FWV));
        tagValues.add(new TlvBlock(57197, DFA813));

        TlvBlock data = otaPayload(tagValues);

        return wrapCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, data);
    }

    static CommandMessage otaInfoCommand(byte[] DFA813, byte[] HW, byte[] DFA816)
    {
        ArrayList<TlvBlock> tagValues = new ArrayList<>();

        // Unlike the other OTA commands, the field at 57135 holds the caller's DFA816 value rather
        // than a constant from BBPOSConsts.
        tagValues.add(new TlvBlock(57135, DFA816));
        tagValues.add(new TlvBlock(57199, DFA813));
        tagValues.add(new TlvBlock(57201, HW));

        TlvBlock data = otaPayload(tagValues);

        return wrapCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, data);
    }

    static CommandMessage otaEndCommand(byte[] SC, byte[] DFA812, byte[] DFA814, byte[] DFA811)
    {
        ArrayList<TlvBlock> tagValues = new ArrayList<>();

        tagValues.add(new TlvBlock(57135, BBPOSConsts.otaEndPrefix));
        tagValues.add(new TlvBlock(57195, SC));
        tagValues.add(new TlvBlock(57198, DFA812));
        tagValues.add(new TlvBlock(57202, DFA814));
        // Fields are added in this order after the end constant from BBPOSConsts, and otaPayload
        // keeps that order.
        tagValues.add(new TlvBlock(14648832, DFA811));

        TlvBlock data = otaPayload(tagValues);

        return wrapCommand(BBPOSConsts.BBPOSCommandType.OTACommandID, data);
    }

    //endregion
}
