/*
 * Connects as a client to two TCP ports on one host, an RX link and a TX link, and exchanges
 * telegrams framed by a 4-byte size over both through one NIO selector that a background thread
 * polls. sendMsg only validates a telegram and queues it in the telegrams map against a link's
 * channel. When a channel is writable, the thread takes one queued telegram for that channel,
 * frames it and writes it, possibly over several passes. Received bytes build up per channel until
 * a whole frame is present; the frame is then decoded and reported, and telegrams arriving on RX
 * get an acknowledge queued back on RX. init opens the selector, connects both links, allocates
 * the input buffers and only then starts the thread; destroy stops the thread before closing the
 * channels.
 */
package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MiscMesServer extends MiscMesHandler
{
  /** TCDialog-derived class that displays server connection parameters. */
  public static class MiscMesServerParamsDialog extends TCDialog
  {
    private JLabel sphinxHostLabel;
    private JTextField sphinxHostField;
    private JLabel rxPortLabel;
    private JTextField rxPortField;
    private JLabel txPortLabel;
    private JTextField txPortField;
    private JButton goButton;

    private MiscMesServerParamsDialog()
    {
      super(MainWindow.get(), Common.getStr("MiscMes.Frame.Server.ParamsDialog.Title"));

      this.setResizable(false);
      this.setLayout(null);

      // Rows use absolute bounds 25 px apart: the host row is at y 5, TX at 30 and RX at 55, the
      // button at 80, and the final height is 80 + 60 = 140.
      int y = 5;
      sphinxHostLabel = new JLabel(Common.getStr("MiscMes.Frame.Server.ParamsDialog.Host"));
      sphinxHostLabel.setBounds(5, y, 150, 20);
      sphinxHostField = new JTextField(Common.getServerHost());
      sphinxHostField.setBounds(160, y, 200, 20);
      this.add(sphinxHostLabel);
      this.add(sphinxHostField);
      y += 25;

      txPortLabel = new JLabel(Common.getStr("MiscMes.Frame.Server.ParamsDialog.TX"));
      txPortLabel.setBounds(5, y, 150, 20);
      txPortField = new JTextField("10000");
      txPortField.setBounds(160, y, 200, 20);
      this.add(txPortLabel);
      this.add(txPortField);
      y += 25;

      rxPortLabel = new JLabel(Common.getStr("MiscMes.Frame.Server.ParamsDialog.RX"));
      rxPortLabel.setBounds(5, y, 150, 20);
      rxPortField = new JTextField("10001");
      rxPortField.setBounds(160, y, 200, 20);
      this.add(rxPortLabel);
      this.add(rxPortField);
      y += 25;

      goButton = new JButton(Common.getStr("MiscMes.Frame.Server.ParamsDialog.GoButton"));
      goButton.setBounds(62, y, 250, 20);
      goButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Go builds the server window from the field values and closes this dialog.
          startMesServer();
        }
      });
      this.add(goButton);

      y += 60;
      this.setSize(375, y);
    }

    /**
     * Builds the dialog, shows it and centres it on the main window.
     */
    static public void execute()
    {
      MiscMesServerParamsDialog dialog = new MiscMesServerParamsDialog();
      dialog.setVisible(true);
      dialog.requestFocus();
      dialog.setLocationRelativeTo(MainWindow.get());
    }

    private void startMesServer()
    {
      // Integer.parseInt throws NumberFormatException on non-numeric port text, which happens
      // before the window is created, so dispose is not reached and the dialog stays open.
      int rxPort = Integer.parseInt(rxPortField.getText());
      int txPort = Integer.parseInt(txPortField.getText());
      MiscMesFrame.createMesServerWindow(sphinxHostField.getText(), rxPort, txPort);
      dispose();
    }
  }

  /**
   * One selector serves both channels, and only the server thread polls it.
   */
  private Selector selector;
  private SocketChannel rxSocketChannel;
  /**
   * Received bytes are appended here, so a partial frame always starts at offset 0 and position
   * marks the end of the data.
   */
  private ByteBuffer rxInputBuffer;
  /**
   * The frame being written on RX and the telegram it came from are set together and are both null
   * when nothing is in flight.
   */
  private ByteBuffer rxOutputBuffer;
  private MiscMesMsg rxMsgToSend;
  private SocketChannel txSocketChannel;
  private ByteBuffer txInputBuffer;
  private ByteBuffer txOutputBuffer;
  private MiscMesMsg txMsgToSend;
  private String host;
  private int rxPort;
  private int txPort;

  /**
   * Outgoing telegrams mapped to the channel they must leave on; every access locks the map
   * because sendMsg is public while the server thread removes entries.
   */
  private Map<MiscMesMsg, SocketChannel> telegrams = new HashMap<>();
  private Thread serverThread;
  /**
   * Cleared by destroy so the thread loop ends after its current pass.
   */
  private boolean isThreadRunning = false;

  public MiscMesServer(String _host, int _rxPort, int _txPort)
  {
    this.host = _host;
    this.rxPort = _rxPort;
    this.txPort = _txPort;
  }

  private Link getSocketChannelLink(SocketChannel socketChannel)
  {
    // Compares by reference, so a channel replaced by a reconnect maps to UNKNOWN.
    if (socketChannel == rxSocketChannel)
      return Link.RX;
    else if (socketChannel == txSocketChannel)
      return Link.TX;
    else
      return Link.UNKNOWN;
  }

  /**
   * Starts a reconnected link with empty buffers and moves its queued telegrams, including one that
   * was only partly written, to the link's current channel.
   */
  private void resetLink(Link link, SocketChannel oldChannel)
  {
    SocketChannel newChannel = (link == Link.RX) ? rxSocketChannel : txSocketChannel;
    // The in-flight telegram is read before the slot is cleared; its output buffer is dropped, so
    // it is resent from the start on the new channel.
    MiscMesMsg pending = (link == Link.RX) ? rxMsgToSend : txMsgToSend;
    if (link == Link.RX) {
      rxInputBuffer.clear();
      rxOutputBuffer = null;
      rxMsgToSend = null;
    } else {
      txInputBuffer.clear();
      txOutputBuffer = null;
      txMsgToSend = null;
    }
    synchronized (telegrams) {
      // Entries still pointing at the closed channel are moved to the channel connectRx or
      // connectTx just stored in the field.
      for (Map.Entry<MiscMesMsg, SocketChannel> entry : telegrams.entrySet())
        if (entry.getValue() == oldChannel)
          entry.setValue(newChannel);
      if (pending != null)
        telegrams.put(pending, newChannel);
    }
  }

  private boolean connectRx()
  {
    try {
      // The connect blocks; if it fails, the field keeps the new unconnected channel, so the
      // thread loop sees it as disconnected and retries on its next pass.
      rxSocketChannel = SocketChannel.open();
      rxSocketChannel.connect(new InetSocketAddress(host, rxPort));
      rxSocketChannel.configureBlocking(false);
      // Registered for both read and write, so the loop polls write readiness every pass even when
      // nothing is queued.
      rxSocketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      fireLinkStatusChanged(Link.RX, 1);

      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  private boolean connectTx()
  {
    try {
      txSocketChannel = SocketChannel.open();
      txSocketChannel.connect(new InetSocketAddress(host, txPort));
      txSocketChannel.configureBlocking(false);
      txSocketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      fireLinkStatusChanged(Link.TX, 1);

      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Tries to send specified telegram.
   *
   * @param msg telegram to be sent
   */
  @Override
  public void sendMsg(MiscMesMsg msg)
  {
    // Public sends always go on TX; RX carries only acknowledges queued by readSelectionKey.
    sendMsg(msg, Link.TX);
  }

  /**
   * Tries to send specified telegram on specified link.
   *
   * @param msg telegram to be sent
   * @param link link to use for sending
   */
  private void sendMsg(MiscMesMsg msg, Link link)
  {
    // An invalid telegram is reported and never queued.
    if (!msg.validate()) {
      error(Common.getStr("MiscMes.Error.Telegram.Send", msg.toString()));
      return;
    }

    // Only queues the telegram; the bytes are written later by the server thread in
    // writeToSelectionKey.
    synchronized (telegrams) {
      if (link == Link.RX)
        telegrams.put(msg, rxSocketChannel);
      else if (link == Link.TX)
        telegrams.put(msg, txSocketChannel);
      else
        fatalError(Common.getStr("MiscMes.Error.Telegram.Send.UnknownLink", msg.dump() + "\n" + msg.toString()));
    }
  }

  private void mesServerThreadFunc()
  {
    serverThread = new Thread(new Runnable() {
      @Override
      public void run()
      {
        while (isThreadRunning) {
          // Reconnects run before selecting; resetLink runs even when the connect fails, and the
          // link is retried on the next pass.
          if (!rxSocketChannel.isConnected()) {
            SocketChannel oldRx = rxSocketChannel;
            connectRx();
            resetLink(Link.RX, oldRx);
          }

          if (!txSocketChannel.isConnected()) {
            SocketChannel oldTx = txSocketChannel;
            connectTx();
            resetLink(Link.TX, oldTx);
          }

          int selectionsCount = 0;
          try {
            // selectNow does not block; if it throws, the count stays 0 and the pass ends.
            selectionsCount = selector.selectNow();
          } catch (IOException ex) {
            fatalError(Common.getStr("MiscMes.Error.Server.Selector", ex.getMessage()));
          }

          // With nothing ready the loop restarts at once, skipping the 5 ms sleep below.
          if (selectionsCount == 0)
            continue;

          Set<SelectionKey> keys = selector.selectedKeys();
          for (SelectionKey sk : keys) {
            if (sk.isReadable() || sk.isWritable()) {
              int selectionOps = sk.readyOps();

              // Reading comes before writing for the same key, so an acknowledge queued by the
              // read can go out in this same pass.
              if ((selectionOps & SelectionKey.OP_READ) == SelectionKey.OP_READ)
                readSelectionKey(sk);
              if ((selectionOps & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE)
                writeToSelectionKey(sk);
            }
          }
          // The selector does not remove handled keys by itself; without this they would be
          // handled again on the next pass.
          keys.clear();

          try {
            Thread.sleep(5);
          } catch (InterruptedException e) {
          }
        }
      }
    });

    // Set before start so the loop condition holds on its first check.
    isThreadRunning = true;
    serverThread.start();
  }

  private void readSelectionKey(SelectionKey selectionKey)
  {
    SocketChannel selectionChannel = null;
    try {
      selectionChannel = (SocketChannel) selectionKey.channel();
      ByteBuffer buffer = null;
      if (selectionChannel == rxSocketChannel)
        buffer = rxInputBuffer;
      else if (selectionChannel == txSocketChannel)
        buffer = txInputBuffer;

      int bytesRead = selectionChannel.read(buffer);
      // -1 means the peer closed; the link is reported down and the thread loop reconnects it.
      if (bytesRead == -1) {
        selectionKey.cancel();
        selectionChannel.close();
        fireLinkStatusChanged(getSocketChannelLink(selectionChannel), 0);

        return;
      }

      // Each frame is a 4-byte big-endian size followed by that many bytes. With 30 bytes buffered
      // and a size of 20, 26 >= 20, so the frame is complete and 6 bytes remain; with a size of
      // 40, 26 < 40 and more data is awaited.
      while (buffer.position() >= 4) {
        int currentPosition = buffer.position();
        buffer.position(0);
        int telegramSize = buffer.getInt();
        // With the 2048-byte buffers, a size over 2044 could never fit; the data is dropped and
        // the IOException closes the link through the catch below.
        if (telegramSize < 0 || telegramSize > buffer.capacity() - 4) {
          buffer.clear();
          throw new IOException("Invalid telegram size: " + telegramSize);
        }
        if (currentPosition - 4 < telegramSize) {
          // Telegram not complete yet, keep appending after the data already received
          buffer.position(currentPosition);
          return;
        }

        byte[] telegramBytes = new byte[telegramSize];
        buffer.get(telegramBytes);
        MiscMesMsg telegram = MiscMesMsg.deserialize(telegramBytes);
        fireMsgReceived(getSocketChannelLink(selectionChannel), telegram);

        // Only telegrams received on RX are acknowledged, and the acknowledge is queued on RX.
        if (selectionChannel == rxSocketChannel) {
          MiscMesMsg acknowledge = telegram.createAcknowledgeMsg();
          if (acknowledge != null)
            sendMsg(acknowledge, getSocketChannelLink(selectionChannel));
        }

        // Bytes past this telegram belong to the next one and are moved to the front, so the prefix
        // sits again at offset 0 and they are handled on the next pass or completed by later reads.
        if (currentPosition > buffer.position()) {
          byte[] remainingBytes = new byte[currentPosition - buffer.position()];
          buffer.get(remainingBytes);
          // After compaction the position equals the number of leftover bytes, so the loop
          // condition retests them.
          buffer.clear();
          buffer.put(remainingBytes);
        } else {
          buffer.clear();
        }
      }

    } catch (IOException ex) {
      // Any I/O failure, an invalid size included, closes the channel and reports the link down so
      // the thread reconnects it.
      selectionKey.cancel();
      try {
        selectionChannel.close();
      } catch (IOException e) {
        fatalError(e.getMessage());
      }
      fireLinkStatusChanged(getSocketChannelLink(selectionChannel), 0);
    }
  }

  private void writeToSelectionKey(SelectionKey selectionKey)
  {
    SocketChannel selectionChannel = (SocketChannel) selectionKey.channel();
    // A channel that is no longer connected is dropped from the selector and reported down without
    // writing.
    if (!selectionChannel.isConnected()) {
      selectionKey.cancel();
      fireLinkStatusChanged(getSocketChannelLink(selectionChannel), 0);
      return;
    }

    ByteBuffer buffer = null;
    MiscMesMsg msg = null;
    if (selectionChannel == rxSocketChannel) {
      buffer = rxOutputBuffer;
      msg = rxMsgToSend;
    } else if (selectionChannel == txSocketChannel) {
      buffer = txOutputBuffer;
      msg = txMsgToSend;
    }

    // A null buffer and message mean nothing is in flight on this channel, so the next queued
    // telegram for it is taken; a partly written one is finished first unless its link reconnects.
    if (buffer == null && msg == null) {
      synchronized (telegrams) {
        // Takes the first entry for this channel in HashMap iteration order, which need not match
        // the order the telegrams were queued in.
        Iterator<Map.Entry<MiscMesMsg, SocketChannel>> it = telegrams.entrySet().iterator();
        if (!it.hasNext())
          return;

        while (it.hasNext()) {
          Map.Entry<MiscMesMsg, SocketChannel> entry = it.next();
          if (entry.getValue() == selectionChannel) {
            msg = entry.getKey();
            break;
          }
        }

        if (msg == null)
          return;

        // Removed under the lock, so from here on the telegram lives only in the link's in-flight
        // slot.
        telegrams.remove(msg);
      }
      int msgSize = msg.getMsgSize();
      byte[] bytes = new byte[msgSize + 4];
      // The size is written big-endian to match readSelectionKey; 300 is 0x0000012C, giving bytes
      // 0, 0, 1, 0x2C.
      bytes[0] = (byte) ((msgSize >> 24) & 0xFF);
      bytes[1] = (byte) ((msgSize >> 16) & 0xFF);
      bytes[2] = (byte) ((msgSize >> 8) & 0xFF);
      bytes[3] = (byte) (msgSize & 0xFF);

      byte[] msgBytes = msg.serialize();
      // Copies getMsgSize bytes of the serialized form, so a shorter array from serialize throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < msgSize; ++i)
        bytes[i + 4] = msgBytes[i];

      buffer = ByteBuffer.wrap(bytes);
      // Stored so a write cut short by the non-blocking channel resumes from the buffer position
      // on a later pass.
      if (selectionChannel == rxSocketChannel) {
        rxOutputBuffer = buffer;
        rxMsgToSend = msg;
      } else if (selectionChannel == txSocketChannel) {
        txOutputBuffer = buffer;
        txMsgToSend = msg;
      }
    }

    try {
      // A non-blocking write may send only part; the transmit event fires and the slot is freed
      // only once the buffer is drained.
      selectionChannel.write(buffer);
      if (!buffer.hasRemaining()) {
        fireMsgTransmitted(getSocketChannelLink(selectionChannel), msg);

        if (selectionChannel == rxSocketChannel) {
          rxOutputBuffer = null;
          rxMsgToSend = null;
        } else if (selectionChannel == txSocketChannel) {
          txOutputBuffer = null;
          txMsgToSend = null;
        }
      }
    } catch (IOException ex) {
      // The in-flight telegram stays in its slot until resetLink queues it again after the
      // reconnect.
      selectionKey.cancel();
      try {
        selectionChannel.close();
      } catch (IOException e) {
        fatalError(e.getMessage());
      }
      fireLinkStatusChanged(getSocketChannelLink(selectionChannel), 0);
    }
  }

  @Override
  public void init()
  {
    try {
      selector = Selector.open();
    } catch (IOException ex) {
      Common.fatalErrorNoOwner(ex.getMessage());
    }

    // An RX failure is reported before TX is tried; a TX failure calls destroy first.
    if (!connectRx())
      fatalError(Common.getStr("MiscMes.Error.Server.ConnectRX", host, rxPort));

    if (!connectTx()) {
      destroy();
      fatalError(Common.getStr("MiscMes.Error.Server.ConnectTX", host, txPort));
    }

    // 2048 bytes per link limits a received telegram body to 2044 bytes.
    rxInputBuffer = ByteBuffer.allocate(2048);
    txInputBuffer = ByteBuffer.allocate(2048);

    mesServerThreadFunc();
  }

  @Override
  public void destroy()
  {
    try {
      // join waits for the current pass to finish, so the channels and selector are closed only
      // after the loop has stopped using them.
      isThreadRunning = false;
      if (serverThread != null)
        serverThread.join();

      if (rxSocketChannel != null && rxSocketChannel.isConnected())
        rxSocketChannel.close();

      if (txSocketChannel != null && txSocketChannel.isConnected())
        txSocketChannel.close();

      if (selector != null && selector.isOpen())
        selector.close();
    } catch (IOException ex) {
      fatalError(ex.getMessage());
    } catch (InterruptedException ex) {
      fatalError(ex.getMessage());
    }
  }
}
