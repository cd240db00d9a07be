package ru.evdetor.skd.qrscaner.service.common.components.emuns;

/**
 * Формат передачи пароля
 */
public enum  PasswordFormat {
    /**
     * Пароль в исходном виде
     */
    PLAIN,

    /**
     * Пароль захеширован алгоритмом SHA256
     */
    SHA256
}
