/*
 * Decodes the version-3 part of a configuration reply and unlocks its encrypted settings. After
 * the base class reads its own fields, the constructor reads a 4-byte serial number, a 4-byte
 * capabilities int, a 32-byte HMAC and an 8-byte salt, and keeps any bytes left over as
 * ciphertext. The serial number and capabilities can be read at once, but every configuration
 * getter throws IllegalStateException until decryptData succeeds. decryptData hands ciphertext,
 * password, salt and HMAC to EthEncryptTools, then parseConfiguration walks the type-length-value
 * records of the plaintext to fill the network, SNMP and server fields.
 */
package com.zennenia.tc.eth;

import com.zennenia.tc.Common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

public class EthGetConfReplyV3 extends EthGetConfReply
{
    /**
     * Byte widths of the fixed V3 header, in wire order: serial number, then a 4-byte capabilities
     * int, then HMAC, then salt, 48 bytes in all.
     */
    private final static int SERIAL_NUMBER_SIZE = 4;
    private final static int HMAC_SIZE = 32;
    private final static int SALT_SIZE = 8;

    private final String serialNumber;
    private final EthCapabilities capabilities;

    private final byte[] hmac;
    private final byte[] salt;

    /**
     * Stays null when no bytes follow the salt; decryptData then passes null to the decryptor.
     */
    private byte[] encryptedData = null;
    /**
     * Guards all configuration getters; it is cleared only after decryption and parsing both
     * complete without an exception.
     */
    private boolean isEncrypted = true;

    /**
     * These defaults remain for any record that the decrypted payload does not contain.
     */
    private boolean dhcpEnabled = false;
    private boolean peerIpOverDhcp = false;
    private boolean snmpV3Enabled = false;
    private boolean snmpV2Enabled = false;

    /**
     * Raw record values. Null means the record was absent, which the String getters report as ""
     * and the DNS getter reports as null.
     */
    private byte[] snmpUserName = null;
    private byte[] snmpAuthPassword = null;
    private byte[] snmpPrivPassword = null;
    private byte[] snmpTrapAddress = null;
    private byte[] dnsIpAddressBytes = null;
    private String serverDomainName = null;

    /**
     * super(buf) must leave the position at the first V3 byte; with fewer than 48 bytes left, the
     * reads below throw BufferUnderflowException.
     */
    protected EthGetConfReplyV3(ByteBuffer buf)
    {
        super(buf);

        byte[] sn = new byte[SERIAL_NUMBER_SIZE];
        buf.get(sn);
        serialNumber = Common.binToHexRaw(sn);

        capabilities = EthCapabilities.fromInt(buf.getInt());

        hmac = new byte[HMAC_SIZE];
        buf.get(hmac);

        salt = new byte[SALT_SIZE];
        buf.get(salt);

        // Whatever follows the salt, of any length, is treated as the encrypted configuration.
        if(buf.hasRemaining())
        {
            encryptedData = new byte[buf.remaining()];
            buf.get(encryptedData);
        }
    }

    @Override
    public String getSerialNumber()
    {
        return serialNumber;
    }

    //*******************************************
    // Network configuration parameters
    //*******************************************
    @Override
    public boolean isDhcpEnabled()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return dhcpEnabled;
    }

    @Override
    public boolean isPeerIpOverDhcp()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return peerIpOverDhcp;
    }

    //*******************************************
    // SNMP configuration parameters
    //*******************************************
    @Override
    public boolean isSnmpV3Enabled()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return snmpV3Enabled;
    }

    @Override
    public boolean isSnmpV2Enabled()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return snmpV2Enabled;
    }

    @Override
    public String getSnmpUserName()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        // The bytes are decoded with the platform default charset.
        return snmpUserName != null ? new String(snmpUserName) : "";
    }

    @Override
    public String getSnmpAuthPassword()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return snmpAuthPassword != null ? new String(snmpAuthPassword) : "";
    }

    @Override
    public String getSnmpPrivPassword()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return snmpPrivPassword != null ? new String(snmpPrivPassword) : "";
    }

    @Override
    public String getSnmpTrapAddress()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return snmpTrapAddress != null ? EthTools.formatIp(snmpTrapAddress) : "";
    }

    //*******************************************
    // Server parameters
    //*******************************************
    public byte[] getDnsIpAddressBytes()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        // Returns the stored array itself, and null when no DNS record was parsed.
        return dnsIpAddressBytes;
    }

    public String getServerDomainName()
    {
        if(isEncrypted) throw new IllegalStateException("The data still encrypted.");
        return serverDomainName;
    }

    /**
     * Every failure, whether in decryption, validation or parsing, is rethrown as
     * IllegalArgumentException("wrong password"), so callers cannot tell bad data from a bad
     * password. isEncrypted then stays true, though fields filled by records parsed before the
     * failure keep their values.
     */
    public void decryptData(char[] password) throws Exception
    {
        try
        {
            final ByteBuffer decrypted = EthEncryptTools.get().decryptAndValidateControllerData(encryptedData, password, salt, hmac);
            parseConfiguration(decrypted);
            // Set last so that a failed attempt leaves the getters locked and the caller can retry
            // with another password.
            isEncrypted = false;

        } catch (Exception ex)
        {
            throw new IllegalArgumentException("wrong password", ex);
        }
    }

    /**
     * The plaintext starts with a 2-byte total length that counts itself, followed by records.
     * Example: a length of 10 leaves 8 bytes, which could be a single record with type 2 bytes,
     * length 2 bytes and a 4-byte value.
     */
    private void parseConfiguration(ByteBuffer decryptedData)
    {
        if (decryptedData == null || !decryptedData.hasRemaining())
        {
            throw new IllegalArgumentException();
        }

        //Length of data to parse: 2 bytes
        //Data structure: Param || Param_len || Param_val
        //Param: 2 bytes
        //Param_len: 2 bytes
        //Param_val: Param_len bytes
        int configurationLength = decryptedData.remaining() >= 2 ? decryptedData.getShort() - 2 : 0;
        // A declared length larger than the remaining bytes rejects the whole payload. If only one
        // byte is present, the length is taken as 0 and no records are parsed.
        if (decryptedData.remaining() < configurationLength)
        {
            throw new IllegalArgumentException("Not enough bytes to parse configuration.");
        }

        // Parsing stops at configurationLength, so trailing bytes are not read as records.
        decryptedData.limit(decryptedData.position() + configurationLength);
        // Each pass reads one record; types that match no branch are read and skipped.
        while(decryptedData.hasRemaining())
        {
            try
            {
                final short type = decryptedData.getShort();
                final short size = decryptedData.getShort();
                final byte[] value = new byte[size];
                decryptedData.get(value);

                // Record types are compared with ordinals of EthTools.SnmpParam, so reordering
                // that enum changes which wire type fills which field. A repeated type overwrites
                // the earlier value.
                if (type == EthTools.SnmpParam.USER_NAME.ordinal())
                {
                    snmpUserName = value;
                }

                if (type == EthTools.SnmpParam.AUTH_PASSWORD.ordinal())
                {
                    snmpAuthPassword = value;
                }

                if (type == EthTools.SnmpParam.PRIV_PASSWORD.ordinal())
                {
                    snmpPrivPassword = value;
                }

                if (type == EthTools.SnmpParam.TRAP_ADDRESS.ordinal())
                {
                    snmpTrapAddress = value;
                }

                // Only the first value byte is used: bit 0 DHCP, bit 1 peer IP over DHCP, bit 2
                // SNMPv3, bit 3 SNMPv2. For example, 0x05 enables DHCP and SNMPv3 and leaves the
                // other two off.
                if (type == EthTools.SnmpParam.CONFIGURATION_FLAGS.ordinal())
                {
                    dhcpEnabled = (value[0] & 0x01) != 0;
                    peerIpOverDhcp = (value[0] & 0x02) != 0;
                    snmpV3Enabled = (value[0] & 0x04) != 0;
                    snmpV2Enabled = (value[0] & 0x08) != 0;
                }

                if(type == EthTools.SnmpParam.KEY_DNS_SERVER.ordinal())
                {
                    dnsIpAddressBytes = value;
                }

                if(type == EthTools.SnmpParam.KEY_SERVER_DOMAIN_NAME.ordinal())
                {
                    serverDomainName = Common.bytesToStr(value);
                }

            } catch (BufferUnderflowException ignored)
            {
                // A record whose header or value runs past the limit ends parsing; records before
                // it are kept.
                break;
            }
        }
    }

    @Override
    public boolean getCapability(EthCapabilities.Capability c)
    {
        // Returns false when no capabilities object was produced, instead of throwing.
        return capabilities != null && capabilities.check(c);
    }

    @Override
    public String toString()
    {
        // Passwords are masked; the other fields print even while still encrypted, showing their
        // defaults.
        return
                super.toString() +
                ", EthGetConfReplyV3{" +
                "serialNumber=" + serialNumber +
                "capabilities=" + capabilities +
                ", dhcpEnabled=" + dhcpEnabled +
                ", peerIpOverDhcp=" + peerIpOverDhcp +
                ", snmpV3Enabled=" + snmpV3Enabled +
                ", snmpV2Enabled=" + snmpV2Enabled +
                ", snmpUserName=" + Arrays.toString(snmpUserName) +
                ", snmpAuthPassword=" + (snmpAuthPassword != null ? "****" : "null") +
                ", snmpPrivPassword=" + (snmpPrivPassword != null ? "****" : "null") +
                ", snmpTrapAddress=" + Arrays.toString(snmpTrapAddress) +
                ", dnsIpAddressBytes=" + Arrays.toString(dnsIpAddressBytes) +
                ", serverDomainName=" + serverDomainName +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        if(!super.equals(o))
        {
            return false;
        }
        EthGetConfReplyV3 that = (EthGetConfReplyV3) o;
        // Compares header, ciphertext and decrypted fields, so a decrypted copy and an undecrypted
        // copy of the same reply are unequal.
        return dhcpEnabled == that.dhcpEnabled &&
                peerIpOverDhcp == that.peerIpOverDhcp &&
                snmpV3Enabled == that.snmpV3Enabled &&
                snmpV2Enabled == that.snmpV2Enabled &&
                capabilities.equals(that.capabilities) &&
                serialNumber.equals(that.serialNumber) &&
                Arrays.equals(hmac, that.hmac) &&
                Arrays.equals(salt, that.salt) &&
                Arrays.equals(encryptedData, that.encryptedData) &&
                Arrays.equals(snmpUserName, that.snmpUserName) &&
                Arrays.equals(snmpAuthPassword, that.snmpAuthPassword) &&
                Arrays.equals(snmpPrivPassword, that.snmpPrivPassword) &&
                Arrays.equals(snmpTrapAddress, that.snmpTrapAddress) &&
                Arrays.equals(dnsIpAddressBytes, that.dnsIpAddressBytes) &&
                Objects.equals(serverDomainName, that.serverDomainName);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, with arrays hashed by content so that equal objects get
        // equal hashes.
        int result = Objects.hash(super.hashCode(), capabilities, serialNumber, dhcpEnabled, peerIpOverDhcp, snmpV3Enabled, snmpV2Enabled, serverDomainName);
        result = 31 * result + Arrays.hashCode(hmac);
        result = 31 * result + Arrays.hashCode(salt);
        result = 31 * result + Arrays.hashCode(encryptedData);
        result = 31 * result + Arrays.hashCode(snmpUserName);
        result = 31 * result + Arrays.hashCode(snmpAuthPassword);
        result = 31 * result + Arrays.hashCode(snmpPrivPassword);
        result = 31 * result + Arrays.hashCode(snmpTrapAddress);
        result = 31 * result + Arrays.hashCode(dnsIpAddressBytes);
        return result;
    }
}
