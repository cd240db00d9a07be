package ru.evdetor.skd.qrscaner.service.common.components.emuns;

/**
 * Ошибки сервиса сессии
 */
@SuppressWarnings("unused")
public enum SessionServiceErrors {

    /**
     * Сессия истекла
     */
    AUTH_TOKEN_EXPIRED,

    /**
     * Общая ошибка сервиса
     */
    SERVICE_FAILURE,

    /**
     * Не верный идентификатор пользователя
     */
    WRONG_USER,

    /**
     * Не верный токен аутентификации
     */
    WRONG_AUTH_TOKEN,

    /**
     * Устройство заблокировано
     */
    WRONG_DEVICE
}
