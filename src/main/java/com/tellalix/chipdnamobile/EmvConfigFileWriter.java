/*
 * Produces the contact EMV configuration text as bytes, or uses a prebuilt file instead when one
 * is flagged. build picks the first ContactEMV Config from the source and falls back to a default
 * file when that config is not configured. Otherwise it writes global tags, then one block per
 * RID, then one block per AID, with lineSeparator between the sections. Tag and setting values
 * come from the stored ConfigSource, so build must set that field before any append method runs. A
 * CRC32 of the finished body becomes the revision, which is prepended as a header line before the
 * bytes are stored in content.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import timber.log.Timber;

class EmvConfigFileWriter extends ConfigFileWriter {
    /**
     * Assigned on each build call that passes the prebuilt check and read by all three append
     * methods; it stays null until then.
     */
    private ConfigSource configSource;

    /**
     * Returns false when no ContactEMV config exists, when a configured one has no applications,
     * or when a RID or AID block fails. A config that is not configured returns whatever
     * loadDefaultFile returns.
     */
    @Override
    protected boolean build(ConfigSource configSource) {
        if (hasPrebuiltFile) {
            usePrebuiltFile();
            return true;
        }
        this.configSource = configSource;
        // Linear scan that stops at the first config whose interface type is ContactEMV; any later
        // ContactEMV entries are ignored.
        Iterator<Config> it = configSource.configs.iterator();
        Config config = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Config next = it.next();
            if (next.getInterfaceType() == Config.InterfaceType.ContactEMV) {
                config = next;
                break;
            }
        }
        if (config == null) {
            Timber.w("Failed to locate contact emv configuration.");
            return false;
        } else if (!config.isConfigured()) {
            // A ContactEMV config that is not configured falls back to the default
            // Configuration-category file instead of generating text.
            return loadDefaultFile(ChipDnaMobileProperties.FileCategory.Configuration);
        } else {
            if (config.getApplications() == null || config.getApplications().isEmpty()) {
                Timber.w("No applications found for %s", this.fileName);
                return false;
            }
            // The revision header is inserted only after the body is complete, so the header is
            // not part of the checksum input.
            StringBuilder sb = new StringBuilder();
            appendGlobalTags(sb);
            sb.append(this.lineSeparator);
            if (!appendRidConfig(config, sb)) {
                Timber.w("Failed to build RID config [file=%s]", this.fileName);
                return false;
            }
            sb.append(this.lineSeparator);
            if (!appendAidConfig(config, sb)) {
                Timber.w("Failed to build AID config [file=%s", this.fileName);
                return false;
            }
            // The revision header is the CRC32 of the generated body
            byte[] bytes = sb.toString().getBytes();
            // getBytes uses the platform default charset both here and for the stored content
            // below, so the checksum is taken over the same bytes that are kept.
            CRC32 crc32 = new CRC32();
            crc32.update(bytes, 0, bytes.length);
            // toHexString drops leading zeros, so a CRC value of 0x0ABC1234 gives revision
            // ABC1234, seven characters rather than eight.
            this.revision = Long.toHexString(crc32.getValue()).toUpperCase(Locale.US);
            sb.insert(0, String.format("# $Revision: %s $%s", this.revision, this.lineSeparator));
            this.content = sb.toString().getBytes();
            return true;
        }
    }

    private void appendGlobalTags(StringBuilder sb) {
        Timber.i("Building global contact emv config");
        appendTag("9F33", this.configSource.getTagValue("9F33", Config.InterfaceType.ContactEMV), sb);
        appendTag("9F35", this.configSource.getTagValue("9F35", Config.InterfaceType.ContactEMV), sb);
        appendTag("9F40", this.configSource.getTagValue("9F40", Config.InterfaceType.ContactEMV), sb);
        // Currency and country codes come from TerminalProfile rather than the config source and
        // are passed to padLeft with '0' and width 4.
        appendTag("5F2A", ChipDnaMobileUtils.padLeft(TerminalProfile.getCurrency().getNumericCode(), '0', 4), sb);
        appendTag("9F1A", ChipDnaMobileUtils.padLeft(TerminalProfile.getCountryCode(), '0', 4), sb);
        // These same setting keys are written again in each RID and AID block, where the lookup
        // also takes the AID.
        appendTag("FF0D", this.configSource.getSettingValue("TerminalActionCodeDefault", Config.InterfaceType.ContactEMV), sb);
        appendTag("FF0E", this.configSource.getSettingValue("TerminalActionCodeDenial", Config.InterfaceType.ContactEMV), sb);
        appendTag("FF0F", this.configSource.getSettingValue("TerminalActionCodeOnline", Config.InterfaceType.ContactEMV), sb);
        appendTag("DFDF10", this.configSource.getSettingValue("RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV), sb);
        appendTag("DFDF11", this.configSource.getSettingValue("RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV), sb);
        appendTag("DFDF12", this.configSource.getSettingValue("RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV), sb);
        appendTag("DFDF13", this.configSource.getSettingValue("Miura.DebugTraceToggle", Config.InterfaceType.ContactEMV), sb);
    }

    /**
     * Writes one block per distinct RID by consuming the application list. Each pass takes the
     * head application and writes a RID header and its tags, using that application's AID for
     * lookups. It then removes every application returned for that RID.
     */
    private boolean appendRidConfig(Config config, StringBuilder sb) {
        Timber.i("Starting contact emv config per RID");
        ArrayList<TerminalConfigurationApplication> applications = config.getApplications();
        // The loop ends only if each pass shrinks the list, which requires ridApplications to
        // contain the head application.
        while (!applications.isEmpty()) {
            // getAid must have at least ten characters or substring throws. For example, AID
            // A0000000031010 gives RID A000000003.
            TerminalConfigurationApplication terminalConfigurationApplication = applications.get(0);
            // The RID is the first five bytes of the AID
            String rid = terminalConfigurationApplication.getAid().substring(0, 10);
            List<TerminalConfigurationApplication> ridApplications = TerminalConfigurationApplication.getApplicationsForRid(config, rid);
            sb.append(String.format("RID=%s%s", rid.toUpperCase(Locale.US), this.lineSeparator));
            Timber.i("Building contact emv config per RID [rid=%s]", rid.toUpperCase(Locale.US));
            // Only the head application of each RID supplies the RID-level values, even when other
            // applications under the same RID have different ones.
            appendTag("97", this.configSource.getTagValue(terminalConfigurationApplication.getAid(), "97", Config.InterfaceType.ContactEMV), sb);
            appendTag("9F01", this.configSource.getTagValue(terminalConfigurationApplication.getAid(), "9F01", Config.InterfaceType.ContactEMV), sb);
            appendTag("9F09", this.configSource.getTagValue(terminalConfigurationApplication.getAid(), "9F09", Config.InterfaceType.ContactEMV), sb);
            String floorLimit = this.configSource.getTagValue(terminalConfigurationApplication.getAid(), "9F1B", Config.InterfaceType.ContactEMV);
            // A null floor limit omits tag 9F1B entirely. For example, 5000 parses to 5000,
            // Long.toHexString gives 1388, and padLeft to width 8 yields 00001388.
            if (floorLimit != null) {
                try {
                    // Floor limit is configured in decimal and written as 8 hex digits
                    appendTag("9F1B", ChipDnaMobileUtils.padLeft(Long.toHexString(Long.parseLong(floorLimit)), '0', 8), sb);
                } catch (NumberFormatException e) {
                    Timber.w(e, "Failed to parse floor limit tag: %s", floorLimit);
                    // A non-numeric floor limit aborts the whole build, which then logs the RID
                    // failure and returns false without setting content.
                    return false;
                }
            }
            appendTag("9F49", this.configSource.getTagValue(terminalConfigurationApplication.getAid(), "9F49", Config.InterfaceType.ContactEMV), sb);
            appendTag("FF0D", this.configSource.getSettingValue(terminalConfigurationApplication.getAid(), "TerminalActionCodeDefault", Config.InterfaceType.ContactEMV), sb);
            appendTag("FF0E", this.configSource.getSettingValue(terminalConfigurationApplication.getAid(), "TerminalActionCodeDenial", Config.InterfaceType.ContactEMV), sb);
            appendTag("FF0F", this.configSource.getSettingValue(terminalConfigurationApplication.getAid(), "TerminalActionCodeOnline", Config.InterfaceType.ContactEMV), sb);
            appendTag("DFDF10", this.configSource.getSettingValue(terminalConfigurationApplication.getAid(), "RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV), sb);
            appendTag("DFDF11", this.configSource.getSettingValue(terminalConfigurationApplication.getAid(), "RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV), sb);
            appendTag("DFDF12", this.configSource.getSettingValue(terminalConfigurationApplication.getAid(), "RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV), sb);
            // Closes the RID block before the applications of this RID are removed from the list.
            sb.append(this.lineSeparator);
            for (TerminalConfigurationApplication ridApplication : ridApplications) {
                applications.remove(ridApplication);
            }
        }
        return true;
    }

    /**
     * Unlike the RID pass, this iterates without removing, writing one block per application in
     * list order. Each header is AID= followed by the uppercased AID, with a trailing * when
     * partial selection is enabled.
     */
    private boolean appendAidConfig(Config config, StringBuilder sb) {
        Timber.i("Starting contact emv config per AID");
        Iterator<TerminalConfigurationApplication> it = config.getApplications().iterator();
        while (it.hasNext()) {
            TerminalConfigurationApplication application = it.next();
            Timber.i("Building contact emv config per AID [aid=%s]", application.getAid());
            sb.append(String.format("AID=%s", application.getAid().toUpperCase(Locale.US)));
            if (application.isPartialSelection()) {
                sb.append("*");
            }
            sb.append(this.lineSeparator);
            appendTag("97", this.configSource.getTagValue(application.getAid(), "97", Config.InterfaceType.ContactEMV), sb);
            appendTag("9F01", this.configSource.getTagValue(application.getAid(), "9F01", Config.InterfaceType.ContactEMV), sb);
            appendTag("9F09", this.configSource.getTagValue(application.getAid(), "9F09", Config.InterfaceType.ContactEMV), sb);
            String floorLimit = this.configSource.getTagValue(application.getAid(), "9F1B", Config.InterfaceType.ContactEMV);
            // Uses the same decimal-to-hex floor-limit conversion and the same
            // abort-on-parse-failure rule as the RID pass, applied per AID.
            if (floorLimit != null) {
                try {
                    // Floor limit is configured in decimal and written as 8 hex digits
                    appendTag("9F1B", ChipDnaMobileUtils.padLeft(Long.toHexString(Long.parseLong(floorLimit)), '0', 8), sb);
                } catch (NumberFormatException e) {
                    Timber.w(e, "Failed to parse floor limit tag: %s", floorLimit);
                    return false;
                }
            }
            appendTag("9F49", this.configSource.getTagValue(application.getAid(), "9F49", Config.InterfaceType.ContactEMV), sb);
            appendTag("FF0D", this.configSource.getSettingValue(application.getAid(), "TerminalActionCodeDefault", Config.InterfaceType.ContactEMV), sb);
            appendTag("FF0E", this.configSource.getSettingValue(application.getAid(), "TerminalActionCodeDenial", Config.InterfaceType.ContactEMV), sb);
            appendTag("FF0F", this.configSource.getSettingValue(application.getAid(), "TerminalActionCodeOnline", Config.InterfaceType.ContactEMV), sb);
            appendTag("DFDF10", this.configSource.getSettingValue(application.getAid(), "RandomOnlineSelectionThreshold", Config.InterfaceType.ContactEMV), sb);
            appendTag("DFDF11", this.configSource.getSettingValue(application.getAid(), "RandomOnlineSelectionTargetPercentage", Config.InterfaceType.ContactEMV), sb);
            appendTag("DFDF12", this.configSource.getSettingValue(application.getAid(), "RandomOnlineSelectionMaximumTargetPercentage", Config.InterfaceType.ContactEMV), sb);
            // Separator ending each AID block, so the last block of the file also ends with one.
            sb.append(this.lineSeparator);
        }
        return true;
    }

    /**
     * fileName is also used in the warning messages from build.
     */
    EmvConfigFileWriter() {
        this.fileName = "emv.cfg";
    }
}
