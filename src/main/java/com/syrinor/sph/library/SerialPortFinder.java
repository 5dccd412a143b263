/*
 * Lists serial device files by reading the kernel's tty driver table. For each driver whose last
 * column is serial, it collects every file in the device's directory whose path starts with the
 * driver's device name.
 */
package com.syrinor.sph.library;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 串口查找：/proc/tty/drivers 中类型为 serial 的驱动所对应的设备文件
 */
public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 驱动名、设备名、主设备号、次设备号范围、类型
                String[] fields = line.trim().split(" +");
                // Lines with fewer than five fields are skipped, and so are drivers of any other
                // type.
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) continue;
                String root = fields[1];
                // For a root of /dev/ttyS, the directory /dev is listed, and /dev/ttyS0,
                // /dev/ttyS1 and so on match the prefix. listFiles gives null when the directory
                // can't be read.
                File[] files = new File(root).getParentFile().listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file.getAbsolutePath().startsWith(root)) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            // A read failure keeps the paths found before it.
            e.printStackTrace();
        }
        return paths.toArray(new String[0]);
    }
}
