// Stand-in for a network receipt/kitchen printer (raw TCP, ESC/POS or Star): listens on
// 127.0.0.1:PORT and appends every byte of every connection to FILE.
// Run: java stubs/PrinterStub.java 9100 target/printer.bin
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String file = args.length > 1 ? args[1] : "printer.bin";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("printer stand-in on 127.0.0.1:" + port + " -> " + file);
            while (true) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream();
                     OutputStream out = new FileOutputStream(file, true)) {
                    long n = in.transferTo(out);
                    System.out.println("job: " + n + " bytes");
                }
            }
        }
    }
}
