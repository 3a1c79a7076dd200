/*
 * Stand-in for com.github.sarxos.webcam.ds.ffmpegcli.FFmpegCliDriver from webcam-capture's
 * ffmpeg-cli driver, which no registry serves (webcam-capture itself is a dependency).
 */
package com.github.sarxos.webcam.ds.ffmpegcli;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Webcam driver that captures through the ffmpeg command-line program: DirectShow devices on
 * Windows, /dev/video* (video4linux2) elsewhere. Frames are read from ffmpeg's standard output as
 * raw BGR pictures of the chosen size.
 */
public class FFmpegCliDriver implements WebcamDriver {
    private static final Pattern SIZE = Pattern.compile("(\\d{2,5})x(\\d{2,5})");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    private String path = "";

    /**
     * Folder of the ffmpeg executable; empty means it is found through PATH.
     */
    public FFmpegCliDriver withPath(String path) {
        this.path = path == null ? "" : path;
        return this;
    }

    private static boolean isWindows() {
        return Common.getOsType() == OsType.WINDOWS;
    }

    String getExecutable() {
        String name = isWindows() ? "ffmpeg.exe" : "ffmpeg";
        return path.isEmpty() ? name : new File(path, name).getPath();
    }

    /**
     * Runs ffmpeg with the given arguments and returns what it wrote (its device and format
     * listings go to the error stream).
     */
    List<String> runForOutput(String... args) {
        List<String> command = new ArrayList<>();
        command.add(getExecutable());
        command.add("-hide_banner");
        command.addAll(Arrays.asList(args));
        List<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.waitFor();
        } catch (IOException e) {
            Common.logException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines;
    }

    @Override
    public List<WebcamDevice> getDevices() {
        List<WebcamDevice> devices = new ArrayList<>();
        if (isWindows()) {
            // Older ffmpeg lists the names under a "DirectShow video devices" heading, newer ones
            // mark each name with "(video)"; "Alternative name" lines are skipped.
            boolean inVideoSection = false;
            for (String line : runForOutput("-list_devices", "true", "-f", "dshow", "-i", "dummy")) {
                if (line.contains("DirectShow video devices")) {
                    inVideoSection = true;
                    continue;
                }
                if (line.contains("DirectShow audio devices")) {
                    inVideoSection = false;
                    continue;
                }
                Matcher matcher = QUOTED.matcher(line);
                if (!line.contains("Alternative name") && matcher.find()
                        && (inVideoSection || line.trim().endsWith("(video)"))) {
                    devices.add(new FFmpegCliDevice(matcher.group(1), "dshow", "video=" + matcher.group(1)));
                }
            }
        } else {
            File[] nodes = new File("/dev").listFiles((dir, name) -> name.matches("video\\d+"));
            if (nodes != null) {
                Arrays.sort(nodes);
                for (File node : nodes) {
                    devices.add(new FFmpegCliDevice(node.getPath(), "v4l2", node.getPath()));
                }
            }
        }
        return devices;
    }

    @Override
    public boolean isThreadSafe() {
        return false;
    }

    /**
     * One camera; open() starts an ffmpeg process that streams frames, close() ends it.
     */
    private class FFmpegCliDevice implements WebcamDevice {
        private final String name;
        private final String format;
        private final String input;
        private Dimension[] resolutions;
        private Dimension resolution;
        private volatile Process process;
        private volatile BufferedImage lastFrame;

        FFmpegCliDevice(String name, String format, String input) {
            this.name = name;
            this.format = format;
            this.input = input;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public synchronized Dimension[] getResolutions() {
            if (resolutions == null) {
                List<String> lines = "dshow".equals(format)
                        ? runForOutput("-f", format, "-list_options", "true", "-i", input)
                        : runForOutput("-f", format, "-list_formats", "all", "-i", input);
                Set<Dimension> sizes = new LinkedHashSet<>();
                for (String line : lines) {
                    Matcher matcher = SIZE.matcher(line);
                    while (matcher.find()) {
                        sizes.add(new Dimension(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
                    }
                }
                resolutions = sizes.isEmpty() ? new Dimension[]{new Dimension(640, 480)} : sizes.toArray(new Dimension[0]);
            }
            return resolutions;
        }

        @Override
        public synchronized Dimension getResolution() {
            if (resolution == null) {
                resolution = getResolutions()[0];
            }
            return resolution;
        }

        @Override
        public synchronized void setResolution(Dimension resolution) {
            this.resolution = resolution;
        }

        @Override
        public BufferedImage getImage() {
            // The first frame may take a moment after open; wait up to 5 seconds for it.
            for (int i = 0; i < 100 && lastFrame == null && isOpen(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return lastFrame;
        }

        @Override
        public synchronized void open() {
            if (isOpen()) {
                return;
            }
            Dimension size = getResolution();
            List<String> command = List.of(getExecutable(), "-hide_banner", "-loglevel", "error",
                    "-f", format, "-video_size", size.width + "x" + size.height, "-i", input,
                    "-f", "rawvideo", "-pix_fmt", "bgr24", "-s", size.width + "x" + size.height, "-");
            try {
                Process started = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                process = started;
                Thread reader = new Thread(() -> readFrames(started, size), "ffmpeg-cli " + name);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                Common.logException(e);
                process = null;
            }
        }

        private void readFrames(Process source, Dimension size) {
            try (DataInputStream in = new DataInputStream(source.getInputStream())) {
                while (source.isAlive() || in.available() > 0) {
                    BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
                    in.readFully(((DataBufferByte) frame.getRaster().getDataBuffer()).getData());
                    lastFrame = frame;
                }
            } catch (IOException e) {
                // The stream ends when the process is stopped or the camera goes away.
            }
        }

        @Override
        public synchronized void close() {
            Process running = process;
            process = null;
            lastFrame = null;
            if (running != null) {
                running.destroy();
            }
        }

        @Override
        public void dispose() {
            close();
        }

        @Override
        public boolean isOpen() {
            Process running = process;
            return running != null && running.isAlive();
        }
    }
}
