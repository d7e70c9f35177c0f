import com.fenvivia.encrypter.FenviViaEncrypter;

/**
 * Encrypts each message given after the public key ("exponentHex$modulusHex") and prints one line for each.
 */
public class Encrypt {

    public static void main(String[] args) {
        FenviViaEncrypter encrypter = new FenviViaEncrypter(args[0]);
        for (int i = 1; i < args.length; i++) {
            System.out.println(encrypter.encrypt(args[i]));
        }
    }
}
