/*
 * Decodes an EAS request whose query string carries a Base64-packed binary form and turns it into
 * a ClientRequestInfo. extract() reads the decoded bytes in a fixed order: protocol version,
 * command code, a two-byte locale that is skipped, then the device id, policy key and device type
 * as length-prefixed parts, and finally any number of tagged parts until the bytes run out.
 * readDataPart does every length-prefixed read. Credentials, user agent and addresses come from
 * the wrapper, not from the packed bytes.
 */
package com.jalretia.mobile.v2.as.extractor;

import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.authentication.AuthorizationInfo;
import com.jalretia.mobile.v2.as.exceptions.InvalidRequestException;
import com.jalretia.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.mobile.v2.as.exceptions.authentication.AuthenticationParsingException;
import com.jalretia.mobile.v2.as.requests.Base64ClientRequestOperationParameters;
import com.jalretia.mobile.v2.as.requests.ByteToIntArray;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

class Base64ExtractionStrategy implements ExtractionStrategy {

    private final EASRequestWrapper mRequest;
    /**
     * Maps numeric command codes to command names; a code with no entry, such as 5 to 8, is
     * reported by extract() as Unknown.
     */
    private final static HashMap<Integer, String> sCommandCode = new HashMap(19);

    static {
        sCommandCode.put(0, "Sync");
        sCommandCode.put(1, "SendMail");
        sCommandCode.put(2, "SmartForward");
        sCommandCode.put(3, "SmartReply");
        sCommandCode.put(4, "GetAttachment");
        sCommandCode.put(9, "FolderSync");
        sCommandCode.put(10, "FolderCreate");
        sCommandCode.put(11, "FolderDelete");
        sCommandCode.put(12, "FolderUpdate");
        sCommandCode.put(13, "MoveItems");
        sCommandCode.put(14, "GetItemEstimate");
        sCommandCode.put(15, "MeetingResponse");
        sCommandCode.put(16, "Search");
        sCommandCode.put(17, "Settings");
        sCommandCode.put(18, "Ping");
        sCommandCode.put(19, "ItemOperations");
        sCommandCode.put(20, "Provision");
        sCommandCode.put(21, "ResolveRecipients");
        sCommandCode.put(22, "ValidateCert");
    }

    public Base64ExtractionStrategy(EASRequestWrapper request) {
        mRequest = request;
    }

    @Override
    public ClientRequestInfo extract() throws RequestParsingException, InvalidRequestException, AuthenticationParsingException {
        AuthorizationInfo authorizationInfo = mRequest.getAuthorization();
        String query = mRequest.getQueryString();
        // getQueryString returns the raw query, so decoding happens here;
        // ClientRequestInfoExtractor routes only queries that pass the Base64 check to this class.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(Base64.decodeBase64(query));
        DataInputStream data = new DataInputStream(byteIn);
        try {
            // Masking keeps the version byte unsigned, e.g. 0x8C gives 140 rather than -116.
            int easVersionByte = (int)data.readByte() & 0xFF;
            EasVersion easVersion = new EasVersion(easVersionByte);
            // The command byte is not masked, so a byte above 0x7F reads as negative, matches no
            // key and leaves the command as Unknown.
            int commandByte = (int)data.readByte() ;
            String command = "Unknown";
            if (sCommandCode.containsKey(commandByte)) {
                command = sCommandCode.get(commandByte);
            }
            data.skipBytes(2); // skips locale
            byte[] deviceIdBin = readDataPart(data);
            // Device id bytes become uppercase hex, e.g. bytes 0x0A 0xFF give "0AFF".
            String deviceId = Hex.encodeHexString(deviceIdBin).toUpperCase();

            String policyKey = "";
            byte[] policyKeyBin = readDataPart(data);
            // An empty policy-key part leaves the key as an empty string; otherwise the first
            // value ByteToIntArray yields from the bytes is used.
            if (policyKeyBin.length > 0) {
                ByteToIntArray byteToInt = new ByteToIntArray(policyKeyBin);
                policyKey = String.valueOf(byteToInt.get(0));
            }

            byte[] deviceTypeBin = readDataPart(data);
            String deviceType = "Unknown";
            try {
                deviceType = new String(deviceTypeBin, "UTF-8");
            } catch (UnsupportedEncodingException ex) { }

            Base64ClientRequestOperationParameters extraInfo = new Base64ClientRequestOperationParameters();
            int tag;
            // read() returns -1 at end of stream, so the tagged parts are optional and the loop
            // stops there; each tag byte is followed by its length-prefixed value.
            while ((tag = data.read()) >= 0) {
                byte[] valueBin = readDataPart(data);
                extraInfo.addInfo(tag, valueBin);
            }

            return new ClientRequestInfo(
                    authorizationInfo.getUsername(),
                    authorizationInfo.getPassword(),
                    mRequest.getUserAgent(),
                    command,
                    deviceType,
                    deviceId,
                    easVersion,
                    policyKey,
                    mRequest.getProxyAddress(),
                    mRequest.getOriginalIp(),
                    extraInfo
            );
        } catch (IOException ex) {
            throw new RuntimeException("Cannot decode Base64 request.");
        }

    }

    /**
     * Reads one part as a length byte followed by that many bytes, so a part holds 0 to 255 bytes
     * and a zero length gives an empty array. readByte throws EOFException when no length byte is
     * left, which extract() catches as an IOException and turns into a RuntimeException.
     */
    private byte[] readDataPart(DataInputStream data) throws IOException {
        // length prefix is an unsigned byte
        int len = (int)data.readByte() & 0xFF;
        byte[] dataBin = new byte[len];
        data.read(dataBin, 0, len);
        return dataBin;
    }
}
