/*
 * The library's example: points the agent at the KMS stand-in, starts it with a refresh token,
 * encrypts the file named on the command line under a file id to FILE.enc and reads it back.
 * Start the KMS stand-in first, as the README says.
 */
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Needs the file path as the first argument. The encrypted copy is written beside it, with .enc
 * added to the name.
 */
public class FileEncryptExample {
  public static void main(final String[] args) throws Exception {
    final String kmsURL = "http://localhost:8090";
    final String refreshToken = "demo-refresh-token";
    final Path plainFile = Path.of(args[0]);
    final Path encryptedFile = Path.of(args[0] + ".enc");
    // The id is the file name alone, without its directory. Reading back needs the same id.
    final String fileId = plainFile.getFileName().toString();

    final FileEncryptAgent agent = FileEncryptAgent.getInstance();
    FileEncryptAgent.setKMSModuleURL(kmsURL, refreshToken);
    FileEncryptAgent.setKMSModuleRefreshToken(refreshToken);

    // The try block closes the encrypt stream before the read-back opens the file, so the read
    // sees all that was written.
    try (InputStream in = Files.newInputStream(plainFile);
        OutputStream out = agent.getEncryptOutputStream(fileId, Files.newOutputStream(encryptedFile), false, refreshToken)) {
      in.transferTo(out);
    }
    final byte[] readBack;
    try (InputStream in = agent.getDecryptInputStream(fileId, Files.newInputStream(encryptedFile), false, refreshToken)) {
      readBack = in.readAllBytes();
    }
    System.out.println("Encrypted " + plainFile + " (" + Files.size(plainFile) + " bytes) under file id " + fileId
        + " to " + encryptedFile + " (" + Files.size(encryptedFile) + " bytes)");
    System.out.println("Read back equal: " + Arrays.equals(Files.readAllBytes(plainFile), readBack));
  }
}
