/*
 * Validates a CPF by recomputing both check digits from the digits before them.
 */
package br.com.ralvefen.common.utils;

/**
 * Brazilian document number checks.
 */
public class CheckNationwideNumber {

    /**
     * True when the eleven digits carry valid CPF check digits. Eleven equal digits are rejected.
     */
    public static boolean isValidCPF(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}"))
            return false;
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    /**
     * Weights run from length+1 down to 2; for 11144477735 the first pass sums to 162 and 1620 %
     * 11 = 3, the second sums to 204 and gives 5.
     */
    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        int r = sum * 10 % 11;
        return r == 10 ? 0 : r;
    }
}
