package com.melrevan.assistant.core.tts

/**
 * Приводит телефонный номер к виду, который TextToSpeech произносит
 * по частям, а не как одно большое число.
 *
 * Номер из 11 цифр разбивается на группы 1-3-3-2-2, остальные номера —
 * каждая цифра отдельно. Ведущий '+' сохраняется.
 * Если в строке нет цифр, она возвращается как есть.
 */
fun spokenPhoneNumber(number: String): String {
    // Оставляем ведущий '+', если был; остальные нецифровые символы отбрасываются.
    val hasPlus = number.trimStart().startsWith("+")
    // isDigit accepts any Unicode digit, not only ASCII 0-9.
    val digits = number.filter { it.isDigit() }
    // The input is returned untouched, including any '+' or spaces.
    if (digits.isEmpty()) return number // нечего озвучивать — вернём как есть

    // 11-значные номера озвучиваются группами:
    // код страны / код оператора / блок / блок / блок.
    return if (digits.length == 11) {
        // "+7 (912) 345-67-89" keeps the digits 79123456789 and becomes "+7 912 345 67 89".
        val groups = listOf(
            digits.substring(0, 1),   // код страны
            digits.substring(1, 4),   // код оператора
            digits.substring(4, 7),   // блок 1
            digits.substring(7, 9),   // блок 2
            digits.substring(9, 11),  // блок 3
        )
        buildString {
            if (hasPlus) append("+")
            append(groups.joinToString(" "))
        }
    } else {
        // Каждая цифра отдельным токеном в речи.
        buildString {
            if (hasPlus) append("+")
            // "112" becomes "1 1 2".
            append(digits.toCharArray().joinToString(" "))
        }
    }
}
