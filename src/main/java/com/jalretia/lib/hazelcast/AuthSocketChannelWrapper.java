/*
 * Wraps a socket channel so that the first read or write on a connection runs a password handshake
 * before any payload moves. The side that reads first waits for a plain "AUTH" message and answers
 * with a fresh RSA public key. It then decrypts the password the peer sends with its private key
 * and compares it to its own. The side that writes first sends "AUTH", reads that key and sends
 * its password encrypted under it. Each handshake message is a four-byte big-endian length
 * followed by the cipher output, and once mAuthenticated is set under mLock, later reads and
 * writes skip the handshake.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.nio.tcp.SocketChannelWrapper;
import com.jalretia.annotations.VisibleForTesting;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;

public class AuthSocketChannelWrapper implements SocketChannelWrapper {

    /**
     * Passwords longer than MESSAGE_SIZE characters are cut to their first 245, so a 300-character
     * password keeps 245; the same number is the byte cap writeMessage puts on the encrypted
     * password.
     */
    public AuthSocketChannelWrapper(SocketChannel aChannel, String aLdapPassword) {
        mSocketChannel = aChannel;
        if(aLdapPassword.length() > MESSAGE_SIZE)
            mLdapPassword = aLdapPassword.substring(0, MESSAGE_SIZE);
        else mLdapPassword = aLdapPassword;
        mAuthenticated = false;
        mNullCipher = new NullCipher();
        mLock = new ReentrantLock();
    }

    @Override
    public boolean isBlocking() {
        return mSocketChannel.isBlocking();
    }

    @Override
    public Socket socket() {
        return mSocketChannel.socket();
    }

    @Override
    public boolean isConnected() {
        return mSocketChannel.isConnected();
    }

    @Override
    public boolean connect(SocketAddress socketAddress) throws IOException {
        return mSocketChannel.connect(socketAddress);
    }

    @Override
    public SelectionKey keyFor(Selector selector) {
        return mSocketChannel.keyFor(selector);
    }

    @Override
    public SelectionKey register(Selector selector, int ops, Object attachment) throws ClosedChannelException {
        return mSocketChannel.register(selector, ops, attachment);
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        // Reading before authentication puts this side in the answering role; any failure,
        // including a wrong password, leaves as a RuntimeException wrapping the cause.
        if (!mAuthenticated)
            try {
                handleAuthenticationRequest();
            } catch (Exception e) {
                throw new RuntimeException("Hazelcast authentication failed", e);
            }
        return mSocketChannel.read(byteBuffer);
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        // Writing before authentication puts this side in the requesting role, with failures
        // wrapped the same way as in read.
        if (!mAuthenticated)
            try {
                requestAuthentication();
            } catch (Exception e) {
                throw new RuntimeException("Hazelcast authentication failed", e);
            }
        return mSocketChannel.write(byteBuffer);
    }

    private void handleAuthenticationRequest() throws NoSuchProviderException, NoSuchAlgorithmException, IOException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        mLock.lock();
        try {
            // Rechecked under the lock so that two callers that both saw the flag false run the
            // exchange only once.
            if (!mAuthenticated) {
                String authString = new String(readMessage(mNullCipher));
                // Any first message other than "AUTH" aborts before a key pair is generated.
                if(!"AUTH".equals(authString))
                    throw new RuntimeException("Hazelcast authentication failed");

                // A new key pair is made for each handshake, so the private key stays inside this
                // method.
                KeyPair keyPair = createKeys();
                PrivateKey privateKey = keyPair.getPrivate();
                PublicKey publicKey = keyPair.getPublic();
                Cipher providedCipher = Cipher.getInstance("RSA");

                // The public key goes out through the null cipher as plain bytes, because the peer
                // needs it to encrypt the password.
                writePublicKey(publicKey);
                providedCipher.init(Cipher.DECRYPT_MODE, privateKey);

                verifyPassword(providedCipher, mLdapPassword);
                // Reached only when verifyPassword returns, that is, when the decrypted text
                // equals the local password.
                mAuthenticated = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    @VisibleForTesting
    public void verifyPassword(Cipher cipher, String password) throws BadPaddingException, IOException, IllegalBlockSizeException {
        byte[] passwordContent = readMessage(cipher);
        if(!password.equals(new String(passwordContent)))
        {
            close();
            throw new RuntimeException("Failed Hazelcast cluster authentication.");
        }
    }

    private void requestAuthentication() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException {
        mLock.lock();
        try {
            if(!mAuthenticated) {
                // The marker's limit of 4 is its exact byte length, and the null cipher sends it
                // unchanged, which is what handleAuthenticationRequest compares against.
                writeMessage(mNullCipher, ByteBuffer.wrap("AUTH".getBytes()), 4);
                // Blocks in readMessage until the peer replies with its X.509-encoded public key.
                Key publicKey = readPublicKey();
                Cipher inputCipher = Cipher.getInstance("RSA");
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                writeMessage(inputCipher, ByteBuffer.wrap(mLdapPassword.getBytes("UTF-8")), MESSAGE_SIZE);
                // This side marks itself authenticated without waiting for a reply, because the
                // peer is the one that checks the password.
                mAuthenticated = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    private KeyPair createKeys() throws NoSuchProviderException, NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(KEY_SIZE);
        return keyGen.generateKeyPair();
    }

    @VisibleForTesting
    public void writePublicKey(Key key) throws IOException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        // getEncoded yields the X.509 form that readPublicKey parses. For a 2048-bit RSA key that
        // is about 294 bytes, within readMessage's 1024-byte limit, and the limit passed is the
        // full length, so nothing is cut.
        byte[] content = key.getEncoded();
        writeMessage(mNullCipher, ByteBuffer.wrap(content), content.length);
    }

    @VisibleForTesting
    public Key readPublicKey() throws IOException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException {
        byte[] keyContent =  readMessage(mNullCipher);
        X509EncodedKeySpec x509encodedKeySpec = new X509EncodedKeySpec(keyContent);
        return KeyFactory.getInstance("RSA").generatePublic(x509encodedKeySpec);
    }

    @VisibleForTesting
    public byte[] readMessage(Cipher cipher) throws IOException, BadPaddingException, IllegalBlockSizeException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int read = 0;

        ByteBuffer bufferMessageInfo = ByteBuffer.allocate(4);
        do {
            int count = mSocketChannel.read(bufferMessageInfo);
            if (count < 0)
                throw new EOFException("Connection closed during Hazelcast authentication.");
            read += count;
            Thread.yield();
        } while (read < 4);

        bufferMessageInfo.rewind();
        // getInt reads big-endian, matching putInt in writeMessage.
        int messageLength = bufferMessageInfo.getInt();

        // Lengths over 1024 are rejected before allocating; a negative length makes
        // ByteBuffer.allocate throw IllegalArgumentException.
        if(messageLength > 1024) {
            throw new RuntimeException("Message too big.");
        }

        read = 0;
        ByteBuffer messageBuffer = ByteBuffer.allocate(messageLength);
        do {
            int count = mSocketChannel.read(messageBuffer);
            if (count < 0)
                throw new EOFException("Connection closed during Hazelcast authentication.");
            read += count;
            Thread.yield();
        } while (read < messageLength);

        // flip sets the limit to the bytes read and the position to 0, so remaining() covers the
        // whole message.
        messageBuffer.flip();
        byte[] encrypted = new byte[messageBuffer.remaining()];
        messageBuffer.get(encrypted);
        // The whole frame goes to doFinal at once: the null cipher returns it unchanged, while RSA
        // needs exactly one encrypted block.
        outputStream.write(cipher.doFinal(encrypted));
        return outputStream.toByteArray();
    }

    @VisibleForTesting
    public void writeMessage(Cipher cipher, ByteBuffer byteBuffer) throws IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, IOException {
        writeMessage(cipher, byteBuffer, MESSAGE_SIZE);
    }

    @VisibleForTesting
    public void writeMessage(Cipher cipher, ByteBuffer byteBuffer, int messageSize) throws IOException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        // Takes at most messageSize bytes from the buffer's position. For example, a 300-byte
        // buffer with a cap of 245 sends its first 245 bytes and leaves the position at 245.
        byte[] content = new byte[byteBuffer.remaining() > messageSize ? messageSize : byteBuffer.remaining()];
        byteBuffer.get(content);

        // With the null cipher this is the content unchanged; with a 2048-bit RSA key it is one
        // 256-byte block.
        ByteBuffer encrypted = ByteBuffer.wrap(cipher.doFinal(content));
        int size = encrypted.remaining();
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(size);
        sizeBuffer.rewind();

        // Writes loop until every byte is out because a write may be partial. The prefix is
        // finished before the body, so readMessage sees the length first.
        do {
            mSocketChannel.write(sizeBuffer);
            Thread.yield();
        } while (sizeBuffer.hasRemaining());

        do {
            mSocketChannel.write(encrypted);
            Thread.yield();
        } while (encrypted.hasRemaining());
    }

    @Override
    public SelectableChannel configureBlocking(boolean block) throws IOException {
        return mSocketChannel.configureBlocking(block);
    }

    @Override
    public boolean isOpen() {
        return mSocketChannel.isOpen();
    }

    @Override
    public void closeInbound() throws IOException {
    }

    @Override
    public void closeOutbound() throws IOException {
    }

    @Override
    public void close() throws IOException {
        mSocketChannel.close();
    }

    private final SocketChannel mSocketChannel;
    private final String mLdapPassword;
    private final Cipher mNullCipher;
    /**
     * Read without the lock as a quick check in read and write, and set only inside the locked
     * handshake methods.
     */
    private boolean mAuthenticated;
    /**
     * RSA modulus size in bits for createKeys; each encrypted block is therefore 256 bytes.
     */
    private final int KEY_SIZE = 2048;
    /**
     * 245 bytes is the most a 2048-bit RSA key with PKCS#1 v1.5 padding can encrypt in one block
     * (256 minus 11).
     */
    private final int MESSAGE_SIZE = 245;
    /**
     * Shared by both handshake directions, so a read and a write on one wrapper cannot run them at
     * the same time.
     */
    private final Lock mLock;
}
