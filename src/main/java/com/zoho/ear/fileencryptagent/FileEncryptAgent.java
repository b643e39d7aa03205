/*
 * Wraps caller streams so data is encrypted on write and decrypted on read, with optional GZIP
 * compression applied inside the encryption. Encrypting writes a header to the target first: a GCM
 * prefix, a fresh IV and, for key-service ciphers, a length-tagged file or org id. It then returns
 * a CipherOutputStream. Decrypting probes the first 8 bytes to pick a GCM header, a 16-byte IV
 * header or unprefixed CTR data, checks any embedded id, and builds the matching cipher. Offset
 * variants return the stream plus a dotrim flag in a JSONObject. Standalone mode supports only the
 * plain fileId encrypt method and the two fileId decrypt methods without useRedis.
 */
package com.zoho.ear.fileencryptagent;

import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.MigrationHandler;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

public class FileEncryptAgent {
  static final Logger LOGGER = Logger.getLogger(FileEncryptAgent.class.getName());

  /**
   * The shared agent, created lazily by createInstance. The class declares no instance fields, so
   * every call works from static configuration and its arguments.
   */
  private static FileEncryptAgent instance = null;
  /**
   * Holds the last token given to setAuthToken. In this class it is read only to log whether a
   * token is being set for the first time or replaced.
   */
  private static String earOAuthRefreshToken = null;

  private FileEncryptAgent(){}
    
  /**
   * Stores the token, starts the KMS agent with it, and calls KMSRedisUtil.init after kmsinit when
   * AgentConfiguration reports Redis in use. A null token logs and throws E000 without touching
   * configuration. Both log lines take the last five characters, so a token shorter than five
   * characters makes substring throw StringIndexOutOfBoundsException before anything is stored.
   */
  public static void setAuthToken(final String oAuthToken) throws EARException {
    if(oAuthToken != null){		
      if(earOAuthRefreshToken != null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent Already Initiated::"+"ReSetting Auth Token:::Old Token:::"+earOAuthRefreshToken.substring(earOAuthRefreshToken.length() - 5)+"::::New Token:::"+oAuthToken.substring(oAuthToken.length() - 5));	
      } else {
        LOGGER.log(Level.INFO,":::FileEncryptAgent:::"+"Setting FileEncryptAgent Refresh Token for the first time::::"+oAuthToken.substring(oAuthToken.length() - 5));
      }
      // The field is replaced before kmsinit runs, so it holds the new token even if kmsinit then
      // throws.
      earOAuthRefreshToken = oAuthToken;
      LOGGER.log(Level.INFO,":::FileEncryptAgent:::"+"Going to initialise KMS Agent for the first time::::");
      AgentConfiguration.kmsinit(oAuthToken);
	  AgentConfiguration.getKMSFileRedisHost();
	  // Redis setup runs after kmsinit and the host lookup. When Redis is not in use, KMSRedisUtil
	  // is left uninitialised.
	  if(AgentConfiguration.isRedisUsed()) {
		KMSRedisUtil.init();
	  }
		  
    } else {
      LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::Please provide valid RefreshToken:::");
      throw new EARException("E000");
	}
  }
	
  /**
   * Points the agent at a remote KMS module. The URL is set first and the local flag is cleared
   * second, both under the given refresh token.
   */
  public static void setKMSModuleURL(final String remoteURL,final String refreshToken) throws EARException {
    LOGGER.log(Level.INFO,":::FileEncryptAgent:::"+"Setting KMS MODULE REMOTE SERVER URL:::{0}",new Object[]{remoteURL});
    AgentConfiguration.setRemoteKMSModuleURL(remoteURL, refreshToken);
    AgentConfiguration.setLocalKMSFlag(false, refreshToken);
  }
  
  /**
   * Forwards the Redis host and port for the given token to AgentConfiguration, with no validation
   * here.
   */
  public static void setKMSModuleRedisHost(final String redisHost,final int redisPort,final String refreshToken) throws JSONException, EARException {
	LOGGER.log(Level.INFO,":::FileEncryptAgent:::"+"Setting KMS MODULE Redis Host:::");
	AgentConfiguration.setRemoteRedisHost(redisHost,redisPort,refreshToken);
  }
	
  /**
   * Calls setAuthToken first, so a null token throws E000 and the module token is never recorded.
   * Otherwise the KMS agent is initialised before AgentConfiguration stores the module token.
   */
  public static void setKMSModuleRefreshToken(final String refreshToken) throws EARException {
	LOGGER.log(Level.INFO,":::FileEncryptAgent:::"+"Setting KMS MODULE Refresh Token:::");
	setAuthToken(refreshToken);
	AgentConfiguration.setKMSModuleRefreshToken(refreshToken);
  }
	

  /**
   * Synchronized so that concurrent first calls build one instance. The BouncyCastle provider is
   * added inside the same guarded block. Security.addProvider leaves an already registered
   * provider of that name in place and returns -1.
   */
  private static synchronized FileEncryptAgent createInstance() {
    if (instance == null) {
      Security.addProvider(new BouncyCastleProvider());
      instance = new FileEncryptAgent();
    }
    return instance;
  }

  /**
   * Returns the existing instance without locking. Only while none exists does it go through
   * createInstance, which repeats the null check under its lock.
   */
  public static FileEncryptAgent getInstance() throws EARException {
    if (instance != null) {
      return instance;
    }
	
    LOGGER.log(Level.INFO,":::FileEncryptAgent:::"+"Creating Single instance:::");
    instance = createInstance();
    return instance;
  }
	
  // little-endian two-byte length
  private byte[] getLenBytes(final short idLen) {
    // Low byte comes first: 300 (0x012C) becomes {0x2C, 0x01}, and the 8-byte length of an org id
    // becomes {0x08, 0x00}. getFileId and getOrgId read these values back with
    // ByteOrder.LITTLE_ENDIAN.
    final byte[] idLenBytes = new byte[2];
    idLenBytes[0] = (byte) (idLen & 0xff);  
    idLenBytes[1] = (byte) ((idLen >> 8) & 0xff);
    return idLenBytes;	
  }

  /**
   * Reads the id block that the fileId encrypt methods write after the IV: a two-byte length, then
   * that many bytes decoded as UTF-8. The length is a signed short, so the format carries ids of
   * up to 32767 bytes. With bytes {0x03, 0x00} followed by the three bytes of abc, the result is
   * abc and the stream is left at the first ciphertext byte.
   */
  private String getFileId(final InputStream returnStream) throws IOException {
    byte[] idLenBytes = new byte[2];
    returnStream.readNBytes(idLenBytes, 0, 2);
    final short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    byte[] inlineFileId = new byte[idLen];
    returnStream.readNBytes(inlineFileId, 0, idLen);
    return new String(inlineFileId, StandardCharsets.UTF_8);	
  }

  /**
   * Reads the org id block: the same little-endian length, then the id bytes, whose first 8 are
   * read as a big-endian long. That matches the order ByteBuffer.putLong writes on encryption. A
   * block shorter than 8 bytes makes getLong throw BufferUnderflowException. For orgId 1 the block
   * is {0x08, 0x00}, then seven zero bytes and 0x01.
   */
  private long getOrgId(final InputStream returnStream) throws IOException {
    byte[] idLenBytes = new byte[2];
    returnStream.readNBytes(idLenBytes, 0, 2);
    final short idLen = ByteBuffer.wrap(idLenBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    byte[] inlineOrgId = new byte[idLen];
    returnStream.readNBytes(inlineOrgId, 0, idLen);
    return ByteBuffer.wrap(inlineOrgId).getLong();	
  }

  // Header written before the ciphertext: GCM prefix, IV, id length, id
  public OutputStream getEncryptOutputStream(final String fileId, final OutputStream out, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Writes the header to out at once, then returns a stream that encrypts what the caller
    // writes. The caller must close the returned stream: closing makes CipherOutputStream call
    // doFinal, which emits the GCM tag, and lets GZIPOutputStream write its trailer. For fileId
    // abc and the 12-byte IV the decrypt side reads, the header is 8 + 12 + 2 + 3 = 25 bytes.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
		
      Cipher cipher = null;
		
      // A fresh IV is drawn on every call and stored in clear in the header. Decryption takes it
      // back from there rather than from the key service.
      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM EncryptOutputStream request has been received::::{0}",new Object[] {fileId});
      out.write(AgentConstants.GCM_PREFIX);
      out.write(ivBytes);
      // The length written is the id's UTF-8 byte count, the bytes getFileId reads and decodes.
      final short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
      out.write(getLenBytes(idLen));
      out.write(fileId.getBytes(StandardCharsets.UTF_8));
      // The header is already in out when generateCipher runs, so if generateCipher throws, out
      // still holds those header bytes.
      cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
		
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
        // GZIP wraps the cipher stream, so data is compressed first and encrypted second. The
        // decrypt call must pass the same useGZIP value to undo the two steps in reverse.
        return new GZIPOutputStream(new CipherOutputStream(out, cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
      return new CipherOutputStream(out, cipher);
    } else {
      // Standalone mode writes the same header layout but builds the cipher without a refresh
      // token, and the caller's token is not checked.
      Cipher cipher = null;

      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::" + "GCM EncryptOutputStream request has been received::::{0}", new Object[] {fileId });
      out.write(AgentConstants.GCM_PREFIX);
      out.write(ivBytes);
      final short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
      out.write(getLenBytes(idLen));
      out.write(fileId.getBytes(StandardCharsets.UTF_8));
      cipher = CipherHandler.generateCipher(fileId, Cipher.ENCRYPT_MODE, ivBytes, "AES/GCM/NoPaddingBC");

      if (useGZIP) {
        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "Returning GZIPOutputStream::::(Compression and Encryption):::{0}", new Object[] { fileId });
        return new GZIPOutputStream(new CipherOutputStream(out, cipher));
      }
      LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "Returning OutputStream::::(Only Encryption):::{0}", new Object[] { fileId });
      return new CipherOutputStream(out, cipher);
    }
  }
	
  public OutputStream getEncryptOutputStream(final long orgId, final OutputStream out, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Uses the same header shape as the fileId form, but the id block holds the org id as 8 bytes
    // with length field {0x08, 0x00]. That gives 8 + 12 + 2 + 8 = 30 header bytes, the seekbytes
    // value getIVBytes reports for such files. Standalone mode is refused with E010_13.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV EncryptOutputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
      out.write(AgentConstants.GCM_PREFIX);
      out.write(ivBytes);
      // ByteBuffer writes big-endian by default, which matches the getLong in getOrgId.
      final byte[] orgIdBytes = ByteBuffer.allocate(8).putLong(orgId).array();
      out.write(getLenBytes((short) orgIdBytes.length));
      out.write(orgIdBytes);
      // The cipher is built from orgId and the token, using the IV that was just written to the
      // header.
      cipher = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
		
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {orgId});
        return new GZIPOutputStream(new CipherOutputStream(out, cipher));
      }
		
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning OutputStream::::(Only Encryption):::{0}",new Object[] {orgId});
      return new CipherOutputStream(out, cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	
  public OutputStream getEncryptOutputStream(final String fileId,final String orgId, final OutputStream out, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // orgId reaches only generateCipher, while the header embeds just the fileId. The matching
    // decrypt call can therefore compare the file id but must be given orgId again by its caller.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      LOGGER.log(Level.INFO,"FileEncryptAgent:::"+"GCM EncryptOutputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
      out.write(AgentConstants.GCM_PREFIX);
      out.write(ivBytes);
      final short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
      out.write(getLenBytes(idLen));
      out.write(fileId.getBytes(StandardCharsets.UTF_8));
      // Both ids go to generateCipher, so decrypting with the right fileId but a different orgId
      // passes the header check and still uses a different cipher input.
      cipher = CipherHandler.generateCipher(fileId, orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
		
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
        return new GZIPOutputStream(new CipherOutputStream(out, cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
      return new CipherOutputStream(out, cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	
  public OutputStream getEncryptOutputStream(final String fileId,final long scopeId, final OutputStream out, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Works like the String orgId form but takes a long scopeId, which the log labels as OrgId.
    // Only fileId is written into the header.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      LOGGER.log(Level.INFO,"FileEncryptAgent:::"+"GCM EncryptOutputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
      out.write(AgentConstants.GCM_PREFIX);
      out.write(ivBytes);
      final short idLen = (short) fileId.getBytes(StandardCharsets.UTF_8).length;
      out.write(getLenBytes(idLen));
      out.write(fileId.getBytes(StandardCharsets.UTF_8));
      cipher = CipherHandler.generateCipher(fileId, scopeId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
		
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPOutputStream::::(Compression and Encryption):::{0}",new Object[] {fileId});
        return new GZIPOutputStream(new CipherOutputStream(out, cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning OutputStream::::(Only Encryption):::{0}",new Object[] {fileId});
      return new CipherOutputStream(out, cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	
  public InputStream getDecryptInputStream(final String fileId, final InputStream in, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Chooses the cipher from the first 8 bytes. A GCM prefix means a header from
    // getEncryptOutputStream, with IV and file id following. Anything else is treated as
    // unprefixed CTR data and pushed back, so it is decrypted from its first byte. The pushback
    // buffer of 8 equals the probe size, which the unread call needs.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      // readNBytes keeps reading until 8 bytes or end of stream and returns the count, which is 0
      // for an empty input.
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      // The prefix is compared by its hex string. An input under 8 bytes leaves trailing zero
      // bytes in ivPrefix, and these count in the comparison.
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        // The embedded id must equal fileId, or E012_3 is thrown. By then the prefix, IV and id
        // block have all been consumed from in.
        final String prefixedId = getFileId(returnStream);
        if(fileId.equals(prefixedId)) {
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
          // The second argument is 0 here, while encryption passes Cipher.ENCRYPT_MODE. The GCM
          // cipher uses the 12-byte IV read from the header.
          cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",new Object[]{fileId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received::::{0}",new Object[] {fileId});
        // No IV is read in this branch. generateCipher receives only the id, the token and the CTR
        // transformation.
        cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          // When only part of the probe was filled, it is trimmed to the bytes actually read, so no
          // padding zeros are unread into the data.
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        // When nothing is read the input is empty and nothing is pushed back. The returned stream
        // then yields no bytes.
        if(ivPrefixLen != 0) {		//'0' indicates reached end of the stream
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
        }
      }

      // GZIPInputStream reads the gzip header in its constructor, so decryption of the first bytes
      // already starts here rather than on the caller's first read.
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {fileId});
        return new GZIPInputStream(new CipherInputStream(returnStream,cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream::::(Only Decryption):::{0}",new Object[] {fileId});
      return new CipherInputStream(returnStream,cipher);
    } else {
      // The standalone branch repeats the probe, id check and push-back steps but builds its
      // ciphers without a token.
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in, 8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);

      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        // The same id rule holds without a token: a header written for another fileId stops with
        // E012_3 after the header has been read.
        final String prefixedId = getFileId(returnStream);
        if (fileId.equals(prefixedId)) {
          LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::" + "GCM UniqueIV DecryptInputStream request has been received::::{0}", new Object[] { fileId });
          cipher = CipherHandler.generateCipher(fileId, 0, ivBytes, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::" + "GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}", new Object[] { fileId, prefixedId });
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::" + "DecryptInputStream request has been received::::{0}", new Object[] { fileId });
        cipher = CipherHandler.generateCipher(fileId, 0, "AES/CTR/NoPadding");
        if (ivPrefixLen < 8 && ivPrefixLen > 0) {
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "IV prefix new array size::::{0}", new Object[] { ivPrefix.length });
        }
        if (ivPrefixLen != 0) { // '0' indicates reached end of the stream
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "DecryptInputStream request has been received is empty::::{0}", new Object[] { fileId });
        }
      }

      if (useGZIP) {
        LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "Returning GZIPInputStream::::(Decryption and Decompression):::{0}", new Object[] { fileId });
        return new GZIPInputStream(new CipherInputStream(returnStream, cipher));
      }
      LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "Returning InputStream::::(Only Decryption):::{0}", new Object[] { fileId });
      return new CipherInputStream(returnStream, cipher);
    }
  }

  public JSONObject getDecryptInputStream(final String fileId, final InputStream in,final boolean useGZIP, final long offset, final String refreshToken) throws IOException, EARException, JSONException {
    // Returns a JSONObject whose inputstream entry is the decrypting stream positioned at offset,
    // and whose dotrim entry is true only when a GCM file is read through CTR. Without GZIP the
    // ciphertext is skipped. That lines up with the plaintext because CTR turns each ciphertext
    // byte into exactly one plaintext byte.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      final JSONObject returnJson = new JSONObject();
      boolean doTrim = false;
      // Compressed data cannot be entered mid-stream. The whole stream is therefore decrypted and
      // decompressed, and offset bytes of plaintext are skipped from the GZIPInputStream, with
      // dotrim left false.
      if(useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"With Offset:::DecryptInputStream Request::::{0}",new Object[] {fileId});
        final InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP, refreshToken);
        inputstream.skip(offset);
        returnJson.put("inputstream",inputstream);
        returnJson.put("dotrim",doTrim);
        return returnJson;		
      }
	  
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if(fileId.equals(prefixedId)) {
          // The GCM IV is converted by GCMUtil.convertToCTRIv so the data can be read with AES/CTR
          // from any position. CTR does not check the authentication tag that GCM appends, and
          // turns those bytes into trailing output. Only this path sets dotrim to true.
          ivBytes = GCMUtil.convertToCTRIv(ivBytes);
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
          // Both generateCipher and the SkipInputStream below receive offset, so the cipher and
          // the skipped ciphertext refer to the same position.
          cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding");
          doTrim = true;
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}",new Object[]{fileId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received with Offset::::{0}",new Object[] {fileId});
        // An unprefixed file has no IV in the stream, so null is passed where the GCM branch
        // passes the converted IV.
        cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, null, offset, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        if(ivPrefixLen != 0) {
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
        }
      }

      // Skipping runs on the ciphertext after the header, below the cipher. Offset 100 on an
      // unprefixed file skips ciphertext bytes 0 to 99, so the first decrypted byte is plaintext
      // byte 100. The pushed-back probe bytes are counted in the skip, since SkipInputStream wraps
      // returnStream.
      final SkipInputStream skipstream = new SkipInputStream(returnStream);
      skipstream.skip(offset);
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {fileId});
      // The cipher wraps the already skipped stream, so no plaintext is produced for the skipped
      // range.
      returnJson.put("inputstream",new CipherInputStream(skipstream,cipher));
      returnJson.put("dotrim",doTrim);
      return returnJson;
    } else {
      final JSONObject returnJson = new JSONObject();
      boolean doTrim = false;
      if (useGZIP) {
        LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::" + "With Offset:::DecryptInputStream Request::::{0}", new Object[] { fileId });
        // Standalone mode follows the same steps without a token. Its gzip path passes null as the
        // token to the four-argument method, whose standalone branch never reads it.
        final InputStream inputstream = getDecryptInputStream(fileId, in, useGZIP, null);
        inputstream.skip(offset);
        returnJson.put("inputstream", inputstream);
        returnJson.put("dotrim", doTrim);
        return returnJson;
      }

      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in, 8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);

      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if (fileId.equals(prefixedId)) {
          ivBytes = GCMUtil.convertToCTRIv(ivBytes);
          LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::" + "GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}", new Object[] { fileId });
          // The standalone GCM branch also converts the IV and sets dotrim, so callers get the
          // same flag in both modes.
          cipher = CipherHandler.generateCipher(fileId, 0, ivBytes, offset, "AES/CTR/NoPadding");
          doTrim = true;
        } else {
          LOGGER.log(Level.SEVERE, "KMSAgent::::FileEncryptAgent:::" + "GCM UniqueIV DecryptInputStream request has been received with Offset::::{0}:::But the prefixed FileId:::{1}", new Object[] { fileId, prefixedId });
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::" + "DecryptInputStream request has been received with Offset::::{0}", new Object[] { fileId });
        cipher = CipherHandler.generateCipher(fileId, 0, null, offset, "AES/CTR/NoPadding");
        if (ivPrefixLen < 8 && ivPrefixLen > 0) {
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE, "::::FileEncryptAgent:::" + "IV prefix new array size::::{0}", new Object[] { ivPrefix.length });
        }
        if (ivPrefixLen != 0) {
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE, "::::FileEncryptAgent:::" + "DecryptInputStream request has been received is empty::::{0}", new Object[] { fileId });
        }
      }

      final SkipInputStream skipstream = new SkipInputStream(returnStream);
      skipstream.skip(offset);
      LOGGER.log(Level.FINE, "KMSAgent::::FileEncryptAgent:::" + "Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[] { fileId });
      returnJson.put("inputstream", new CipherInputStream(skipstream, cipher));
      returnJson.put("dotrim", doTrim);
      return returnJson;
    }
  }

  public InputStream getDecryptInputStream(final long orgId, final InputStream in, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Recognises three layouts: IV_PREFIX followed by a 16-byte IV and no id block; GCM_PREFIX
    // followed by a 12-byte IV and an org id block; or no prefix at all. Only the GCM layout
    // carries an id that can be checked against orgId.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      // An IV_PREFIX header carries a 16-byte IV that is read and used in CTR mode as it stands,
      // with no id check.
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
        byte[] ivBytes = new byte[16];
        returnStream.readNBytes(ivBytes, 0, 16);
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"UniqueIV DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
        cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/CTR/NoPadding");
      } else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        // The embedded org id is compared as a number, so a file written for another org fails
        // with E012_3.
        final long prefixedId = getOrgId(returnStream);
        if(orgId == prefixedId) {
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
          cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::OrgId:::{0}:::But the prefixed OrgId:::{1}",new Object[]{orgId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received::::OrgId:::{0}",new Object[] {orgId});
        // Unprefixed data gets a CTR cipher built from orgId alone, and the probe bytes go back to
        // the stream below.
        cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        if(ivPrefixLen != 0) {		//'0' indicates reached end of the stream
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {orgId});
        }
      }

      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {orgId});
        // As in the fileId form, gzip is unwrapped outside the cipher, which reverses the
        // compress-then-encrypt order of the writer.
        return new GZIPInputStream(new CipherInputStream(returnStream,cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream::::(Only Decryption):::{0}",new Object[] {orgId});
      return new CipherInputStream(returnStream,cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	
  public JSONObject getDecryptInputStream(final long orgId, final InputStream in,final boolean useGZIP, final long offset, final String refreshToken) throws IOException, EARException, JSONException {
    // Works like the fileId offset variant but also accepts IV_PREFIX files. Those already use
    // CTR, so their 16-byte IV is passed with offset directly and dotrim stays false. Only the GCM
    // branch converts its IV and sets dotrim.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      final JSONObject returnJson = new JSONObject();
      boolean doTrim = false;
      if(useGZIP) {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"With Offset:::DecryptInputStream Request::::OrgId:::{0}",new Object[] {orgId});
        // With GZIP the offset counts decompressed plaintext bytes, because the skip runs on the
        // stream the full-stream method returns.
        final InputStream inputstream = getDecryptInputStream(orgId, in, useGZIP, refreshToken);
        inputstream.skip(offset);
        returnJson.put("inputstream",inputstream);
        returnJson.put("dotrim",doTrim);
        return returnJson;
      }	  
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
        byte[] ivBytes = new byte[16];
        returnStream.readNBytes(ivBytes, 0, 16);
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
        cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding");
      } else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final long prefixedId = getOrgId(returnStream);
        if(orgId == prefixedId) {
          ivBytes = GCMUtil.convertToCTRIv(ivBytes);
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
          // The converted IV and offset go to generateCipher together, and dotrim flags that the
          // GCM tag is not verified on this read.
          cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding");
          doTrim = true;
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed OrgId:::{1}",new Object[]{orgId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
        cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, null, offset, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        if(ivPrefixLen != 0) {
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {orgId});
        }
      }
	  
      // Skipping starts after whichever header was consumed. In the unprefixed case the probe
      // bytes are pushed back first and counted within offset.
      final SkipInputStream skipstream = new SkipInputStream(returnStream);
      skipstream.skip(offset);
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {orgId});
      returnJson.put("inputstream",new CipherInputStream(skipstream,cipher));
      returnJson.put("dotrim",doTrim);
      return returnJson;
    } else {
      LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public JSONObject getIVBytes(final long orgId, final InputStream in) throws IOException, EARException {
    // Reads the header of an orgId file without building a cipher. It reports the IV and
    // seekbytes, the header length: 24 for IV_PREFIX (8 + 16) and 30 for GCM (8 + 12 + 2 + 8). No
    // standalone check and no token are involved. A caller can pass the IV to the seven-argument
    // getDecryptInputStream.
    final byte[] ivPrefix = new byte[8];
    // in is read directly, with no pushback. On success it is left just past the header. Input
    // without a known prefix throws E012_1 after its first 8 bytes are consumed.
    in.readNBytes(ivPrefix, 0, 8);
	
    final JSONObject returnJson = new JSONObject();
    if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
      byte[] ivBytes = new byte[16];
      in.readNBytes(ivBytes, 0, 16);		
      // The IV is stored as a byte array under the iv key, with its length telling the
      // seven-argument decrypt method which mode applies: 16 for CTR, 12 for GCM.
      returnJson.put("iv",ivBytes);
      returnJson.put("seekbytes", 24);
      return returnJson;
    } else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
      byte[] ivBytes = new byte[12];
      in.readNBytes(ivBytes, 0, 12);
      final long prefixedId = getOrgId(in);
      if(orgId == prefixedId) {
        final byte[] orgIdBytes = ByteBuffer.allocate(8).putLong(orgId).array();
        returnJson.put("iv",ivBytes);
        // 22 counts the prefix, IV and length field (8 + 12 + 2). orgIdBytes always has 8 bytes,
        // so seekbytes is 30 here.
        returnJson.put("seekbytes", (22 + orgIdBytes.length));
        return returnJson;
      } else {
        LOGGER.log(Level.SEVERE,":::::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}:::But the prefixed FileId:::{1}",new Object[]{orgId,prefixedId});
        throw new EARException("E012_3");
      }
    } else {
      LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"No IVBytes Prefixed to the given File:::");
      throw new EARException("E012_1");
    }
  }

  public JSONObject getDecryptInputStream(final long orgId, final InputStream in,final byte[] ivBytes, final boolean useGZIP, final boolean isDFSCompressed, final long offset, final String refreshToken) throws IOException, EARException, JSONException {
    // Decrypts from offset with an IV the caller already holds, such as one from getIVBytes.
    // Nothing is read or skipped from in here: the cipher is built for offset, so in must already
    // sit at the ciphertext byte that offset names, header length plus offset, for the output to
    // line up.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      final JSONObject returnJson = new JSONObject();
      boolean doTrim = false;
      // Compressed data gives no byte mapping from offset to ciphertext, so either compression
      // flag is refused with E012_2 before any cipher is built.
      if(isDFSCompressed || useGZIP) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"This API is NOT supported for Compressed File:::");
        throw new EARException("E012_2");
      }
	  
      final Cipher cipher;
      byte[] ctrIvBytes = new byte[16];
      // A 12-byte IV marks a GCM file: it is converted to a CTR IV and dotrim is set. Any other
      // length, such as the 16 bytes of an IV_PREFIX header, is used unchanged.
      if(ivBytes.length == 12) {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});		  
        ctrIvBytes = GCMUtil.convertToCTRIv(ivBytes);
		doTrim = true;
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[] {orgId});
        ctrIvBytes = ivBytes;
      }
      cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ctrIvBytes, offset, "AES/CTR/NoPadding");		
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream with Offset::::(Only Decryption):::{0}",new Object[] {orgId});
      // in is wrapped as given, so whatever position the caller left it at becomes the first
      // decrypted byte.
      returnJson.put("inputstream",new CipherInputStream(in,cipher));
      returnJson.put("dotrim",doTrim);
      return returnJson;	
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	

  public InputStream getDecryptInputStream(final String fileId,final String orgId, final InputStream in, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Uses the same probe as the fileId form. The GCM header's fileId is checked, while orgId
    // reaches only generateCipher. Unprefixed data goes to generateCipher with a null IV. An
    // IV_PREFIX header is not recognised here and falls into the unprefixed branch.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if(fileId.equals(prefixedId)) {
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
          // fileId and orgId must both match the values used by the fileId-plus-orgId encrypt
          // method, but only fileId can be verified against the header.
          cipher = CipherHandler.generateCipher(fileId,orgId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",new Object[]{fileId,orgId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
        cipher = CipherHandler.generateCipher(fileId,orgId, 0, refreshToken, null, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        if(ivPrefixLen != 0) {		//'0' indicates reached end of the stream
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
        }
      }

      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
        // GZIP again sits outside the cipher, matching the layering of the encrypt method that
        // takes both ids.
        return new GZIPInputStream(new CipherInputStream(returnStream,cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
      return new CipherInputStream(returnStream,cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public JSONObject getDecryptInputStream(final String fileId, final String orgId,final InputStream in, final boolean useGZIP, final long offset, final String refreshToken) throws IOException, EARException, JSONException {
    // Combines the fileId-plus-orgId cipher with the offset scheme. The gzip path delegates and
    // skips plaintext. The GCM path converts to CTR and sets dotrim. The unprefixed path skips
    // ciphertext after pushing back the probe.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      final JSONObject returnJson = new JSONObject();

      boolean doTrim = false;
      if (useGZIP) {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"With Offset:::DecryptInputStream Request::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
        final InputStream inputstream = getDecryptInputStream(fileId,orgId, in, useGZIP, refreshToken);
        inputstream.skip(offset);
        returnJson.put("inputstream",inputstream);
        returnJson.put("dotrim",doTrim);
        return returnJson;
      }
		
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if (fileId.equals(prefixedId)) {
          ivBytes = GCMUtil.convertToCTRIv(ivBytes);
          LOGGER.log(Level.INFO, "::::FileEncryptAgent:::" + "GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",new Object[] { fileId,orgId });
          // The offset goes to generateCipher alongside both ids and the converted IV, and the
          // same offset is skipped on the ciphertext below.
          cipher = CipherHandler.generateCipher(fileId,orgId,0,refreshToken,ivBytes,offset,"AES/CTR/NoPadding");
          doTrim = true;
        } else {
          LOGGER.log(Level.SEVERE, "::::FileEncryptAgent:::" + "GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",new Object[] { fileId,orgId,prefixedId });
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO, "::::FileEncryptAgent:::" + "DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",new Object[] { fileId,orgId });
        cipher = CipherHandler.generateCipher(fileId,orgId,0, refreshToken, null, offset, "AES/CTR/NoPadding");
        if (ivPrefixLen < 8 && ivPrefixLen > 0) {
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE, "::::FileEncryptAgent:::" + "IV prefix new array size::::{0}", new Object[] { ivPrefix.length });
        }
        if (ivPrefixLen != 0) {
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE, "::::FileEncryptAgent:::" + "DecryptInputStream request has been received is empty::::{0}",new Object[] { fileId });
        }
      }
		
      // As in the other offset forms, skipping happens below the cipher and counts from the byte
      // right after the header or the start of unprefixed data.
      final SkipInputStream skipstream = new SkipInputStream(returnStream);
      skipstream.skip(offset);
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,orgId});
      returnJson.put("inputstream",new CipherInputStream(skipstream,cipher));
      returnJson.put("dotrim",doTrim);
      return returnJson;
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public InputStream getDecryptInputStream(final String fileId,final long scopeId, final InputStream in, final boolean useGZIP,final String refreshToken) throws IOException, EARException {
    // Counterpart of the scopeId encrypt method. The header's fileId is checked, and scopeId goes
    // to generateCipher as a long on both branches.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if(fileId.equals(prefixedId)) {
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
          cipher = CipherHandler.generateCipher(fileId,scopeId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",new Object[]{fileId,scopeId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
        // Unprefixed data gets a CTR cipher from fileId and scopeId with a null IV. The probe
        // bytes then return to the stream.
        cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, null, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        if(ivPrefixLen != 0) {		//'0' indicates reached end of the stream
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
        }
      }
	  
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPInputStream::::(Decryption and Decompression):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
        return new GZIPInputStream(new CipherInputStream(returnStream,cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
      return new CipherInputStream(returnStream,cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	
  public JSONObject getDecryptInputStream(final String fileId,final long scopeId, final InputStream in, final boolean useGZIP, final long offset, final String refreshToken) throws IOException, EARException, JSONException {
    // Same offset rules as the other variants: gzip skips decompressed plaintext with dotrim
    // false, GCM reads through CTR with dotrim true, and unprefixed data skips ciphertext.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }		
      final JSONObject returnJson = new JSONObject();
      boolean doTrim = false;
		
      if (useGZIP) {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"With Offset:::DecryptInputStream Request::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
        // The delegate repeats the token check and header probe, so errors such as E012_3 surface
        // from this call too.
        final InputStream inputstream = getDecryptInputStream(fileId,scopeId, in, useGZIP, refreshToken);
        inputstream.skip(offset);
        returnJson.put("inputstream",inputstream);
        returnJson.put("dotrim",doTrim);
        return returnJson;			
      }
	  
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if(fileId.equals(prefixedId)) {
          ivBytes = GCMUtil.convertToCTRIv(ivBytes);
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});  
          // scopeId, the converted IV and offset all go to generateCipher, so the keystream starts
          // at the same position the skip below reaches.
          cipher = CipherHandler.generateCipher(fileId,scopeId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding");
          doTrim = true;
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}:::But the prefixed FileId:::{2}",new Object[]{fileId,scopeId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received with Offset::::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
        cipher = CipherHandler.generateCipher(fileId,scopeId, 0, refreshToken, null, offset, "AES/CTR/NoPadding");
        if(ivPrefixLen < 8 && ivPrefixLen > 0){
          ivPrefix = Arrays.copyOf(ivPrefix, ivPrefixLen); // keep only the bytes actually read
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"IV prefix new array size::::{0}",new Object[] {ivPrefix.length});
        }
        if(ivPrefixLen != 0) {
          returnStream.unread(ivPrefix);
        } else {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received is empty::::{0}",new Object[] {fileId});
        }
      }
	  
      final SkipInputStream skipstream = new SkipInputStream(returnStream);
      skipstream.skip(offset);
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream with Offset::::(Only Decryption):::FileId:::{0}:::OrgId:::{1}",new Object[] {fileId,scopeId});
      returnJson.put("inputstream",new CipherInputStream(skipstream,cipher));
      returnJson.put("dotrim",doTrim);
      return returnJson;
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	
	
	
  public InputStream getDecryptInputStream(final String fileId,final InputStream in, final boolean useGZIP,final String refreshToken,final boolean useRedis) throws IOException, EARException {
    // Works like the fileId decrypt method, but useRedis chooses the second generateCipher
    // argument in both branches: 0 when true, Cipher.DECRYPT_MODE when false. Unlike the
    // four-argument fileId form, standalone mode is refused with E010_13.
    if(!AgentConfiguration.isStandAloneMode()) {
      if(refreshToken == null) {
        LOGGER.log(Level.SEVERE,":::FileEncryptAgent:::"+"RefreshToken is NULL:::");
        throw new EARException("E000");
      }
      Cipher cipher = null;
      byte[] ivPrefix = new byte[8];
      final PushbackInputStream returnStream = new PushbackInputStream(in,8);
      final int ivPrefixLen = returnStream.readNBytes(ivPrefix, 0, 8);
	  
      if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
        byte[] ivBytes = new byte[12];
        returnStream.readNBytes(ivBytes, 0, 12);
        final String prefixedId = getFileId(returnStream);
        if(fileId.equals(prefixedId)) {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::{0}",new Object[] {fileId});
          if(useRedis) {
            // The useRedis true path passes the same arguments as the four-argument fileId method,
            // so the two build their GCM cipher alike.
            cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
          } else {
            cipher = CipherHandler.generateCipher(fileId, Cipher.DECRYPT_MODE, refreshToken, ivBytes, "AES/GCM/NoPaddingBC");
          }
        } else {
          LOGGER.log(Level.SEVERE,"::::FileEncryptAgent:::"+"GCM UniqueIV DecryptInputStream request has been received::::{0}:::But the prefixed FileId:::{1}",new Object[]{fileId,prefixedId});
          throw new EARException("E012_3");
        }
      } else {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"DecryptInputStream request has been received::::{0}",new Object[] {fileId});
        if(useRedis) {
          cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding");
        } else {
          cipher = CipherHandler.generateCipher(fileId, Cipher.DECRYPT_MODE, refreshToken, "AES/CTR/NoPadding");
        }
        // This pushes back exactly the bytes read, so it needs no trimmed copy. Nothing is pushed
        // back when nothing was read.
        if(ivPrefixLen > 0) {		// push back only the bytes actually read
          returnStream.unread(ivPrefix, 0, ivPrefixLen);
        }
      }
		
      if (useGZIP) {
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning GZIPInputStream::::(Decryption and Decompression):::{0}",new Object[] {fileId});
        return new GZIPInputStream(new CipherInputStream(returnStream,cipher));
      }
      LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"Returning InputStream::::(Only Decryption):::{0}",new Object[] {fileId});
      return new CipherInputStream(returnStream,cipher);
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
	

  public OutputStream getEncryptOutputStream(final String encryptionKey, final OutputStream out, final boolean useGZIP) throws IOException, EARException {
    // Encrypts under a key supplied by the caller rather than the key service. The Base64 key must
    // decode to 32 bytes, or E011_1 is thrown. The header is just the GCM prefix and the IV, with
    // no id block. Base64.getDecoder throws IllegalArgumentException on text that is not valid
    // Base64.
    if(!AgentConfiguration.isStandAloneMode()) {
      LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::GCM EncryptOutputStream request has been received::::");
      Cipher cipher = null;
      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      final byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
      if(keyBytes.length == 32) {
        // Nothing is written to out until the key has passed the length check.
        out.write(AgentConstants.GCM_PREFIX);
        out.write(ivBytes);
        cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");
    
        if (useGZIP) {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"CSK:::Returning GZIPOutputStream::::(Compression and Encryption):::");
          // The caller must close the returned stream so the GZIP trailer and the GCM tag reach
          // out.
          return new GZIPOutputStream(new CipherOutputStream(out, cipher));
        }
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"CSK:::Returning OutputStream::::(Only Encryption):::");
        return new CipherOutputStream(out, cipher);
      } else {
        LOGGER.log(Level.SEVERE,"FileEncryptAgent:::"+"CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
        throw new EARException("E011_1");
      }
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public InputStream getDecryptInputStream(final String decryptionKey,final InputStream in, final boolean useGZIP) throws IOException, EARException{
    // Reads the header straight from in, with no pushback, so only prefixed data is accepted.
    // IV_PREFIX with a 16-byte IV is read as CTR, GCM_PREFIX with a 12-byte IV as GCM, and
    // anything else throws E011_2 after 8 bytes are consumed. The key length is checked before any
    // byte of in is read.
    if(!AgentConfiguration.isStandAloneMode()) {
      Cipher cipher = null;
      final byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
      if(keyBytes.length == 32) {
        byte[] ivPrefix = new byte[8];
        in.readNBytes(ivPrefix, 0, 8);
	  
        if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX))) {
          byte[] ivBytes = new byte[16];
          in.readNBytes(ivBytes, 0, 16);
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::DecryptInputStream request has been received:::");
          // No id block follows the IV in these headers, so reading stops after the IV and the
          // next byte of in is ciphertext.
          cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/CTR/NoPadding");
        } else if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
          byte[] ivBytes = new byte[12];
          in.readNBytes(ivBytes, 0, 12);
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::GCM UniqueIV DecryptInputStream request has been received::::");
          cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::IV Not Present in the Encrypted File:::");
          throw new EARException("E011_2");
        }
    
        if (useGZIP) {
          LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"CSK:::Returning GZIPInputStream::::(Decryption and Decompression):::");
          // GZIP is unwrapped outside the cipher, matching the layering of the key-based encrypt
          // method.
          return new GZIPInputStream(new CipherInputStream(in,cipher));
        }
        LOGGER.log(Level.FINE,"::::FileEncryptAgent:::"+"CSK:::Returning InputStream::::(Only Decryption):::");
        return new CipherInputStream(in,cipher);
      } else {
        LOGGER.log(Level.SEVERE,"FileEncryptAgent:::"+"CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
        throw new EARException("E011_1");
      }
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public InputStream getDecryptInputStream(final String decryptionKey,final InputStream in, final boolean useGZIP, final long offset) throws IOException, EARException {
    // Skips offset bytes of decrypted plaintext, not ciphertext. The cipher starts at byte 0, so
    // every skipped byte is still decrypted. With GZIP the skip runs on the GZIPInputStream and
    // counts decompressed bytes.
    if(!AgentConfiguration.isStandAloneMode()) {
      LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK with Offset:::DecryptInputStream Request:::");
      InputStream inputstream = getDecryptInputStream(decryptionKey, in, useGZIP);
      if (!useGZIP) {
        // Only the uncompressed stream gets the SkipInputStream wrapper. The GZIPInputStream is
        // skipped directly.
        inputstream = new SkipInputStream(inputstream);
      }
      inputstream.skip(offset);
      return inputstream;
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
  
  public InputStream getEncryptInputStream(final String encryptionKey,final InputStream in) throws IOException, EARException{
    // Returns encrypted bytes for reading rather than writing. The whole input is read into memory
    // and encrypted in one call to EncryptUtil.encryptBytes, so memory use grows with input size.
    // The input is read before the key length is checked, so an invalid key still consumes in.
    if(!AgentConfiguration.isStandAloneMode()) {
      LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::GCM EncryptInputStream request has been received::::");
      Cipher cipher = null;
      final byte[] ivBytes = RandomGenerator.getAESGCMIV();
      final byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
      final byte[] plainTextBytes = IOUtils.toByteArray(in);
      if(keyBytes.length == 32) {
        // The output is built in memory: GCM prefix, then IV, then the ciphertext from
        // encryptBytes.
        final ByteArrayOutputStream streamWithMasterIv = new ByteArrayOutputStream();
        streamWithMasterIv.write(AgentConstants.GCM_PREFIX);
        streamWithMasterIv.write(ivBytes);
        cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/GCM/NoPaddingBC");
        final byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainTextBytes, plainTextBytes.length);
        streamWithMasterIv.write(encryptedBytes);
        // The result has the prefix-then-IV layout that getDecryptInputStream(decryptionKey, in)
        // reads back.
        return new ByteArrayInputStream(streamWithMasterIv.toByteArray());
      } else {
        LOGGER.log(Level.SEVERE,"FileEncryptAgent:::"+"CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
        throw new EARException("E011_1");
      }
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public InputStream getDecryptInputStream(final String decryptionKey,final InputStream in) throws IOException, EARException{
    // Accepts only GCM-prefixed data, the layout getEncryptInputStream produces. An IV_PREFIX
    // file, which the three-argument key form reads, throws E011_2 here. There is no GZIP option,
    // and the returned stream is a CipherInputStream over in, starting after the header.
    if(!AgentConfiguration.isStandAloneMode()) {
      Cipher cipher = null;
      final byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
      if(keyBytes.length == 32) {
        byte[] ivPrefix = new byte[8];
        in.readNBytes(ivPrefix, 0, 8);
    
        if (HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.GCM_PREFIX))) {
          byte[] ivBytes = new byte[12];
          in.readNBytes(ivBytes, 0, 12);
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::GCM UniqueIV DecryptInputStream request has been received::::");
          cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/GCM/NoPaddingBC");
        } else {
          LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"CSK:::IV Not Present in the Encrypted File:::");
          throw new EARException("E011_2");
        }
		
        // in now sits at the first ciphertext byte, having given up exactly 8 prefix bytes and 12
        // IV bytes.
        return new CipherInputStream(in,cipher);
      } else {
        LOGGER.log(Level.SEVERE,"FileEncryptAgent:::"+"CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
        throw new EARException("E011_1");
      }
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }

  public void migrateModuleKey(final String resourceId, final String oldOrgId, final String newOrgId, final String refreshToken)throws EARException, JSONException {
    // Hands the module key move to MigrationHandler and logs only after it returns. A failure
    // therefore propagates as its exception with no log line here. Standalone mode throws E010_13.
    if(!AgentConfiguration.isStandAloneMode()) {
      MigrationHandler.migrateModuleKey(resourceId, oldOrgId, newOrgId, refreshToken);
      LOGGER.log(Level.INFO,"::::FileEncryptAgent:::"+"Migrate Module Keys:::{0} FileId migrated from {1} to {2} org",new Object[] {resourceId,oldOrgId,newOrgId});
    } else {
      LOGGER.log(Level.SEVERE,"KMSAgent:::FileEncryptAgent:::" + "UnSupported API for StandAlone KMSAgent:::");
      throw new EARException("E010_13");
    }
  }
}
