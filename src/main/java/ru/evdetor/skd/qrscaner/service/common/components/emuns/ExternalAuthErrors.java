package ru.evdetor.skd.qrscaner.service.common.components.emuns;

public enum ExternalAuthErrors {

    /**
     * Система не найдена
     */
    WRONG_SYSTEM,

    /**
     * Пользователь не найден
     */
    WRONG_USER_OR_PASSWORD,

    /**
     * Не верный формат пароля
     */
    WRONG_USER_PASSWORD_FORMAT,

    /**
     * Устройство не зарегистрировано
     */
    WRONG_DEVICE_NAME_OR_TOKEN,

    /**
     * Приложение не найдено
     */
    WRONG_APPLICATION,

    /**
     * Пользователь заблокирован
     */
    USER_IS_LOCKED,

    /**
     * Устройство заблокировано
     */
    DEVICE_IS_LOCKED,

    /**
     * Приложение заблокировано
     */
    APPLICATION_IS_LOCKED,

    /**
     * Версия приложения заблокирована
     */
    APPLICATION_VERSION_IS_LOCKED,

    /**
     * Общая ошибка сервиса
     */
    SERVICE_FAILURE,

    /**
     * Нет прав доступа
     */
    NO_ACL_PRESENT,

    ExternalAuthErrors,

    /**
     * Некорректная версия приложения
     */
    WRONG_APPLICATION_VERSION,

    /**
     * Несколько устройств с одним токеном
     */
    WRONG_DEVICE
}
