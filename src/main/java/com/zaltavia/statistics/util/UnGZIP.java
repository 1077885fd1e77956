/*
 * Gzip-compresses and decompresses whole byte arrays in memory. Both methods return null for null
 * or empty input and print, rather than throw, any IOException. After such a failure decompress
 * returns null, while compressToByte returns whatever bytes reached the buffer.
 */
package com.zaltavia.statistics.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UnGZIP {
    private static final int BUFFER_SIZE = 1024*10;

    /**
     * 解压缩
     * @param data 待解压缩的数据
     * @return byte[] 解压缩后的数据
     */
    public static byte[] decompress(byte[] data) {
        byte[] unCompressData = null;
        if(data != null && data.length !=0){
            GZIPInputStream gzip = null;
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                gzip = new GZIPInputStream(in);
                // Reads in 10 KB chunks until read returns -1, so output of any size accumulates
                // in out. A corrupt or non-gzip input raises IOException here or in the
                // GZIPInputStream constructor.
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;
                while ((len = gzip.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                unCompressData = out.toByteArray();
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                Utils.closeIOStream(out,gzip,gzip);
            }

        }
        return unCompressData;
    }

    public static byte[] compressToByte(byte[] data) {
        byte[] compress = null;
        if(data != null && data.length !=0){
            //使用ByteArrayOutputStream来构建一个byte[]数组
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = null;
            try{
                //建立gzip压缩输出流
                gzip = new GZIPOutputStream(bos);
                gzip.write(data);
                gzip.flush();
            }catch (IOException e){
                e.printStackTrace();
            }finally {
                // Closing the gzip stream before bos is what writes the gzip trailer, so
                // toByteArray must come after this close; reading bos earlier would give an
                // incomplete archive.
                Utils.closeIOStream(gzip,bos);

            }
            //返回gzip的压缩结果
            compress = bos.toByteArray();
        }
        return compress;
    }
}
