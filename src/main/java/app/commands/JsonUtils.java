package app.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Утилита для json-десериализации
 */
public abstract class JsonUtils {

    /**
     * Built once when the class loads and shared by every fromJson call.
     */
    static final Gson dateGson;

    static {
        final GsonBuilder gson = new GsonBuilder();
        Gson parser;
        try {
            parser = gson.setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();
        } catch (IllegalArgumentException e){
            // запасной формат, если шаблон 'X' не поддерживается
            parser = gson.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        }
        // The fallback pattern differs only in its offset letter. The date and time part stays the
        // same.
        dateGson = parser;
    }

    /**
     *  Десереализация объекта из json
     * @param json json-строка
     * @param type информация о типе класса
     * @return объект
     * @throws IllegalArgumentException если не задана строка json или информация о классе
     */
    public static Object fromJson(String json, Class type){

        // Only null and empty are rejected; a string of spaces still reaches the parser.
        if (json == null || json.isEmpty())
            throw new IllegalArgumentException("Строка json не может быть неопределенной или пустой");

        if (type == null)
            throw new IllegalArgumentException("Параметр с информацией о типе класса не может быть null");

        return dateGson.fromJson(json, type);
    }

}
