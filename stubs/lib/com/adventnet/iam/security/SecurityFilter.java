package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the security framework's request filter, its multipart handling only. A multipart
 * request is parsed (commons-fileupload): its form fields become request parameters, and its files
 * are saved to temporary files and handed on as an {@code ArrayList<UploadedFileItem>} in the request
 * attribute {@code MULTIPART_FORM_REQUEST}. The temporary files are deleted after the request.
 */
public class SecurityFilter implements Filter {

    public static final String MULTIPART_FORM_REQUEST = "MULTIPART_FORM_REQUEST";

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        if (!ServletFileUpload.isMultipartContent(request)) {
            chain.doFilter(req, res);
            return;
        }
        Map<String, String[]> params = new HashMap<>(request.getParameterMap());
        ArrayList<UploadedFileItem> files = new ArrayList<>();
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (item.isFormField()) {
                    String[] old = params.get(item.getFieldName());
                    List<String> values = new ArrayList<>();
                    if (old != null) {
                        Collections.addAll(values, old);
                    }
                    values.add(item.getString(StandardCharsets.UTF_8.name()));
                    params.put(item.getFieldName(), values.toArray(new String[0]));
                } else if (item.getName() != null && !item.getName().isEmpty()) {
                    File file = File.createTempFile("upload", ".tmp");
                    item.write(file);
                    files.add(new UploadedFileItem(FilenameUtils.getName(item.getName()), file));
                }
                item.delete();
            }
            if (!files.isEmpty()) {
                request.setAttribute(MULTIPART_FORM_REQUEST, files);
            }
            chain.doFilter(new ParameterRequest(request, params), res);
        } catch (FileUploadException e) {
            throw new ServletException("The multipart request could not be read", e);
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException("The uploaded file could not be saved", e);
        } finally {
            for (UploadedFileItem file : files) {
                file.getUploadedFile().delete();
            }
        }
    }

    @Override
    public void destroy() {
    }

    /** The request with the multipart form fields as its parameters. */
    private static final class ParameterRequest extends HttpServletRequestWrapper {

        private final Map<String, String[]> params;

        ParameterRequest(HttpServletRequest request, Map<String, String[]> params) {
            super(request);
            this.params = params;
        }

        @Override
        public String getParameter(String name) {
            String[] values = params.get(name);
            return values == null || values.length == 0 ? null : values[0];
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(params);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(params.keySet());
        }

        @Override
        public String[] getParameterValues(String name) {
            return params.get(name);
        }
    }
}
