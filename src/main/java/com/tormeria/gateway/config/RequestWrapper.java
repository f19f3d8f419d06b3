/*
 * Reads the whole request body into a byte array once, at construction, and serves every later
 * getInputStream, getReader and getBody call from that array. Each call starts again from the
 * first byte, so the body can be read any number of times; getReader and getBody decode it as
 * UTF-8.
 */
package com.tormeria.gateway.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 请求体只读取一次并缓存，可重复读取
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    /**
     * Holds the full body, or an empty array when reading the underlying stream failed; it is
     * assigned on both paths, so it is never null.
     */
    private final byte[] body;

    public RequestWrapper(HttpServletRequest request) {
        super(request);
        byte[] bytes;
        try {
            bytes = StreamUtils.copyToByteArray(request.getInputStream());
        } catch (IOException e) {
            // A read error is swallowed and treated as an empty body, so getBody then returns an
            // empty string.
            bytes = new byte[0];
        }
        this.body = bytes;
    }

    public String getBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream on each call means separate readers never share a read position.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return inputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }

            @Override
            public int read() {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
