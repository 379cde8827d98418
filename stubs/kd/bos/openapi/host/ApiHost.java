/*
 * Stand-in for the host platform's API gateway, only its part for this project: it loads the
 * @ApiController classes, answers POST /<controller>/<mapping> with a JSON body whose keys are the
 * parameter names, writes the CustomApiResult out as JSON (HTTP status: 200, else its error code),
 * applies the ApiSerializerPlugin that the host.serializer.<path> setting names to a successful
 * result, and serves GET of the temp-file cache and attachment links. Port: host.port (0 picks one).
 */
package kd.bos.openapi.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.AttachmentFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

public class ApiHost {
    private static final Log LOG = LogFactory.getLog(ApiHost.class);
    private static final String[] CONTROLLERS = {
            "kd.fi.ict.api.ReconApiHelper", "kd.fi.ict.api.IntercompanyBalanceCheckApiHelper"};

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args : CONTROLLERS);
        LOG.info("ApiHost listening on port {}", System.getProperty("host.port"));
    }

    public static HttpServer start(String... controllers) throws Exception {
        Map<String, Method> routes = new HashMap<>();
        for (String name : controllers) {
            Class<?> type = Class.forName(name);
            for (Method method : type.getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null) {
                    routes.put("/" + type.getAnnotation(ApiController.class).value() + mapping.value(), method);
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.getInteger("host.port", 8080)), 0);
        System.setProperty("host.port", String.valueOf(server.getAddress().getPort()));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, routes);
            } catch (Exception e) {
                LOG.error("ApiHost request failed", e);
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Map<String, Method> routes) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] file = path.startsWith("/tempfile/")
                    ? CacheFactory.getCommonCacheFactory().getTempFileCache().read(path.substring("/tempfile/".length()))
                    : "/attachment/download".equals(path) && query != null && query.startsWith("path=")
                    ? AttachmentFileService.read(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8)) : null;
            reply(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            return;
        }
        Method method = routes.get(path);
        if (method == null || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "text/plain", "no API " + path);
            return;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = List.class.equals(params[i].getType()) && body.getJSONArray(params[i].getName()) != null
                    ? body.getJSONArray(params[i].getName()).toJavaList(String.class) : body.getString(params[i].getName());
        }
        CustomApiResult<?> result;
        try {
            result = (CustomApiResult<?>) method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        int status = result.getStatus() ? 200 : result.getErrorCode().matches("[1-5]\\d\\d") ? Integer.parseInt(result.getErrorCode()) : 500;
        String json = JSON.toJSONString(result);
        String plugin = System.getProperty("host.serializer." + path);
        if (plugin != null && result.getStatus()) {
            SerializerResult serialized = ((ApiSerializerPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance())
                    .serialize(json, exchange.getRequestHeaders().getFirst("Accept"), "application/json");
            reply(exchange, status, serialized.getContentType(), serialized.getBody());
        } else {
            reply(exchange, status, "application/json", json);
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + (body instanceof byte[] ? "" : ";charset=utf-8"));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
