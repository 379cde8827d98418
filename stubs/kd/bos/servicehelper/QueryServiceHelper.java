/*
 * Stand-in for the host platform's data layer: an in-memory store loaded from the JSON file that
 * the host.data setting names. Each key holds an entity's rows; "refs" maps a reference field to
 * the entity it points at, which dotted fields (org.number) follow.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Loads the data file on first access, then filters rows in memory, and each query copies only the
 * selected fields. A dotted field follows refs to the row whose id matches, or gives null. Save
 * merges fields into the row with the same id and skips dotted names. A new object whose id is
 * zero or missing gets the highest stored id plus one. Reload, query, save and delete all lock on
 * the class.
 */
public class QueryServiceHelper {
    private static Map<String, List<Map<String, Object>>> tables;
    private static Map<String, Object> refs;

    /** 重新加载数据文件（测试用） */
    @SuppressWarnings("unchecked")
    public static synchronized void reload() {
        try {
            JSONObject data = JSON.parseObject(Files.readString(Paths.get(System.getProperty("host.data", "stubs/data/sample.json"))));
            tables = new HashMap<>();
            refs = data.getJSONObject("refs");
            for (String entity : data.keySet()) {
                if (!"refs".equals(entity)) {
                    List<Map<String, Object>> rows = rows(entity);
                    data.getJSONArray(entity).forEach(row -> rows.add(new LinkedHashMap<>((Map<String, Object>) row)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> row : rows(entity)) {
            if (matches(row, filters)) {
                DynamicObject obj = new DynamicObject(entity);
                for (String field : selectFields.split(",")) {
                    obj.set(field.trim(), value(row, field.trim()));
                }
                result.add(obj);
            }
        }
        return result;
    }

    /** 保存：已有 id 的行合并字段（引用字段 a.b 不存），新行取下一个 id */
    static synchronized void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            List<Map<String, Object>> rows = rows(obj.getEntityName());
            Map<String, Object> row = find(obj.getEntityName(), obj.get("id"));
            if (row == null) {
                long id = obj.getLong("id");
                if (id == 0) {
                    for (Map<String, Object> r : rows) {
                        id = Math.max(id, ((Number) r.get("id")).longValue());
                    }
                    obj.set("id", ++id);
                }
                row = new LinkedHashMap<>();
                rows.add(row);
            }
            Map<String, Object> target = row;
            obj.getValues().forEach((field, value) -> {
                if (field.indexOf('.') < 0) {
                    target.put(field, value);
                }
            });
        }
    }

    static synchronized int delete(String entity, QFilter[] filters) {
        List<Map<String, Object>> rows = rows(entity);
        int before = rows.size();
        rows.removeIf(row -> matches(row, filters));
        return before - rows.size();
    }

    private static List<Map<String, Object>> rows(String entity) {
        if (tables == null) {
            reload();
        }
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    private static boolean matches(Map<String, Object> row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.accept(value(row, filter.getProperty()))) {
                return false;
            }
        }
        return true;
    }

    private static Object value(Map<String, Object> row, String field) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            return row.get(field);
        }
        Map<String, Object> target = find((String) refs.get(field.substring(0, dot)), row.get(field.substring(0, dot)));
        return target == null ? null : value(target, field.substring(dot + 1));
    }

    private static Map<String, Object> find(String entity, Object id) {
        QFilter idFilter = new QFilter("id", "=", id);
        return id == null ? null : rows(entity).stream().filter(r -> idFilter.accept(r.get("id"))).findFirst().orElse(null);
    }
}
