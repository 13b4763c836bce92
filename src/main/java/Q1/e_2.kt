package Q1

object e_2 {
    // The key that a phone number's digits are compared by: its last ten digits, so that a country
    // code or trunk prefix makes no difference.
    fun b0(digits: String) = digits.takeLast(10)
}
