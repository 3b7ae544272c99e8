/*
 * A sequential codec over a JSONArray. The write methods append values in call order. The read
 * methods take them back one at a time from a cursor and return 0 or null once the cursor passes
 * the end, instead of throwing. A list takes either one null slot or a size followed by one slot
 * per element. readers must therefore call the read methods in exactly the order the matching
 * write methods were called.
 */
package com.vivo.push.restructure.request.message.codec;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayCodec {
    private JSONArray jsonArray;
    private int position = 0; // 当前读取位置
    /**
     * Only the parsing constructor sets this. A codec built for writing keeps length 0, so every
     * read on it returns the default value.
     */
    private int length; // JSONArray 的长度

    public JsonArrayCodec(String data) throws JSONException {
        jsonArray = new JSONArray(data);
        position = 0;
        length = jsonArray.length();
    }

    public JsonArrayCodec() {
        jsonArray = new JSONArray();
    }

    public void writeInt(int value) {
        jsonArray.put(value);
    }

    public void writeLong(long value) {
        jsonArray.put(value);
    }

    public void writeString(String str) {
        jsonArray.put(str);
    }

    /**
     * 写入列表类型
     * 根据list是否为空，写入不同值实现，null用 null 替代，有值时用 大小+值列表 替代
     *
     * @param list EncodedItem 列表
     * @param <T>  实现了 EncodedItem 接口的泛型类型
     */
    public <T extends EncodedItem> void writeList(List<T> list) {
        if (list != null) {
            jsonArray.put(list.size()); // 写入列表大小
            for (T item : list) {
                // Only each item's code is stored. On reading, readList rebuilds each item by
                // passing that slot, read as a string, to the creator.
                jsonArray.put(item.getCode()); // 写入每个元素的code
            }
        } else {
            jsonArray.put(null); // 写入 null
        }
    }

    public int readInt() throws JSONException {
        // The cursor only moves when a value is read. getInt converts numeric strings and throws
        // JSONException for values it cannot convert.
        return (position < length) ? jsonArray.getInt(position++) : 0;
    }

    public long readLong() throws JSONException {
        return (position < length) ? jsonArray.getLong(position++) : 0;
    }

    public String readString() throws JSONException {
        return (position < length) ? jsonArray.getString(position++) : null;
    }

    public <T extends EncodedItem> void readList(EncodedItem.ItemCreator<T> creator, List<T> list) throws JSONException {
        // 检查是否已经到达末尾或当前值为 null
        if (position >= length || jsonArray.isNull(position)) {
            // A null list uses exactly one slot, so skipping it keeps the cursor in line with the
            // following fields. At the end of the array, the extra step is harmless because every
            // read checks against length.
            position++;
            return;
        }

        // 读取列表大小
        int size = jsonArray.getInt(position++);

        // 遍历列表元素
        for (int i = 0; i < size; i++) {
            T item = (position < length) ? creator.create(jsonArray.getString(position++)) : null;
            list.add(item); // 将元素添加到列表中
        }
    }

    public String toJsonString() {
        return jsonArray != null ? jsonArray.toString() : "";
    }
}
