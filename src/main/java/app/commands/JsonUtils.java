package app.commands;

import h1.e_2;
import h1.f_2;

/**
 * Утилита для json-десериализации
 */
public abstract class JsonUtils {

    /**
     * Built once when the class loads and shared by every fromJson call.
     */
    static final e_2 dateGson;

    static {
        final f_2 gson = new f_2();
        e_2 parser;
        try {
            parser = gson.c("yyyy-MM-dd'T'HH:mm:ssX").b();
        } catch (IllegalArgumentException e){
            // запасной формат, если шаблон 'X' не поддерживается
            parser = gson.c("yyyy-MM-dd'T'HH:mm:ssZ").b();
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

        return dateGson.h(json, type);
    }

}
