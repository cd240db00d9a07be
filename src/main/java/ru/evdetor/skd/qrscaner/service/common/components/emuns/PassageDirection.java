package ru.evdetor.skd.qrscaner.service.common.components.emuns;

/**
 * Тип направления прохода
 */
public enum PassageDirection {
    /**
     * Вход
     */
    IN,

    /**
     * Выход
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    OUT
}
