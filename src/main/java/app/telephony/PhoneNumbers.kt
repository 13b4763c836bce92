package app.telephony

object PhoneNumbers {
    // The key that a phone number's digits are compared by: its last ten digits, so that a country
    // code or trunk prefix makes no difference.
    fun key(digits: String) = digits.takeLast(10)
}
