/*
 * Lists the fixed set of ticket categories, each pairing the id string required by EnumWithId with
 * a human-readable title. Encoding and decoding go through TicketCategorySerializer instead of the
 * default enum form. The Unknown entry carries the SerialFallbackValue annotation.
 */
package ellevio.api.tickets

import kotlinx.serialization.Serializable
import ellevio.serialization.EnumWithId
import ellevio.serialization.SerialFallbackValue
import ellevio.serialization.TicketCategorySerializer

/**
 * The serializer is set explicitly, so the wire form comes from TicketCategorySerializer and not
 * from the constant names.
 */
@Serializable(with = TicketCategorySerializer::class)
enum class TicketCategory(override val id: String, val title: String) : EnumWithId {

    /**
     * Each constant's Kotlin name stays on the Kotlin side; the id string and the title are the
     * values the class exposes.
     */
    ServiceOnOff("7929295b-0062-45ee-918c-340ee0ded1af", "Подключение/отключение услуг"),

    ServiceSettings("d9ef08a4-8e6a-42f8-a3d1-2dffa662014a", "Настройка услуг"),

    AccountHelp("e9788ec0-af5a-4a87-aa6a-946c1d40b4f0", "Помощь по личному кабинету"),

    ServiceMisc("ad9512d3-e3a6-4acf-a152-3188f5935ed1", "Другие вопросы по услугам компании"),

    ReportCopies("32fb670a-eb2c-403e-99e4-5012e7a8029f", "Получение копий отчетных документов"),

    ContractQuestion("97db7185-57c1-4460-9d64-dd24883c24b5", "Вопрос по договору"),

    PaymentTariffs("d6e6d2a3-d219-4745-8759-68a0effeb257", "Вопросы по оплате и тарификации"),

    HardwareSettings("86a6b389-bdf1-4ce2-a2fb-c45b86381db9", "Настройка оборудования/софтфона"),

    ExternalIntegration("12d82958-377e-4f44-a0c5-143caa89a4a1", "Интеграция с внешними системами"),

    CallIssues("9540761a-7a94-4508-afe5-65e3fdedd9f3", "Отсутствует связь/Не проходят звонки"),

    CallQuality("c9ee2262-f955-4729-9f6d-1737ef89b0d7", "Качество связи"),

    CallTracking("a5cc3888-4173-48b4-af58-b70e56ab1abc", "Коллтрекинг"),

    TechMisc("83e4fae5-fff2-42fd-9239-38cec9923390", "Другие технические вопросы"),

    FeatureRequest("2f7e04d6-2034-4751-ac44-fb95bfa08155", "Пожелание на доработку"),

    SupportFeedback("91671071-3084-47b3-841b-cb3e62fc307a", "Отзыв о работе поддержки"),

    /**
     * Unknown is the only entry with the fallback annotation and the only one whose id is not a
     * distinct identifier.
     */
    @SerialFallbackValue
    Unknown( "", "Прочее");
}
