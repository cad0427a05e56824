/*
 * Builds the pipe-separated payload of a Polish bank-transfer code, either from a parsed invoice
 * or from values a user enters, and returns null whenever no single PLN transfer can be derived.
 * create filters the invoice, takes the amount from declaredAmount or else suggestedGross, and
 * passes everything to the private constructor, which formats the amount, cleans the text fields
 * and assembles payload. allowsManual and manualAccounts let a caller offer manual entry, which
 * manual turns into a code through the same constructor.
 */
package pl.calvodex.ksef.reader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * account holds 26 digits without a country prefix, amount is a plain two-decimal string, and
 * payload is null when the cleaned recipient or title is empty or the amount needs more than 15
 * digits.
 */
final class TransferCode {
  final String account;
  final String recipient;
  final String title;
  final boolean amountFromGross;
  final String amount;
  final String payload;

  private TransferCode(String account, String recipient, String title, BigDecimal amount, String sellerNip, boolean amountFromGross) {
    this.account = account;
    this.recipient = recipient;
    this.title = title;
    this.amountFromGross = amountFromGross;
    this.amount = amount.toPlainString();
    // toBigIntegerExact throws ArithmeticException if more than two decimals remain, so callers
    // fix the scale first; for example, 123.45 gives "12345", which is padded to "012345".
    String cents = amount.movePointRight(2).toBigIntegerExact().toString();
    // Amount in grosze, left-padded with zeros to at least six digits
    String amountPayload = ("000000" + cents).substring(("000000" + cents).length() - Math.max(cents.length(), 6));
    // Anything other than exactly ten digits leaves the first field empty.
    String nip = sellerNip.matches("[0-9]{10}") ? sellerNip : "";
    String recipientPayload = field(recipient, 20);
    String titlePayload = field(title, 32);
    // NIP|country|account|amount|recipient|title|||
    payload = recipientPayload.isEmpty() || titlePayload.isEmpty() || amountPayload.length() > 15 ? null
      : nip + "|PL|" + account + "|" + amountPayload + "|" + recipientPayload + "|" + titlePayload + "|||";
  }

  static TransferCode create(InvoiceDocument invoice, String seller, String invoiceNumber) {
    String recipient = invoice.factor ? invoice.factorRecipient() : seller;
    // An empty method or "6" is accepted, and any other method rejects the invoice.
    if (!"PLN".equals(invoice.currency)
      || recipient.trim().isEmpty()
      || invoiceNumber.trim().isEmpty()
      || invoice.splitPayment
      || invoice.anotherMethod
      || !invoice.method.isEmpty() && !"6".equals(invoice.method)) {
      return null;
    }
    // The set merges one account written in different formats; an unparseable account rejects the
    // invoice, and any count other than one distinct account yields null.
    Set<String> valid = new LinkedHashSet<>();
    for (String account : invoice.factor ? invoice.factorAccounts : invoice.accounts) {
      String normalized = normalizeAccount(account);
      if (normalized == null) {
        return null;
      }
      valid.add(normalized);
    }
    if (valid.size() != 1) {
      return null;
    }
    BigDecimal amount = declaredAmount(invoice);
    // A true value means the amount was not declared but taken from the gross total, and it ends
    // up in amountFromGross.
    boolean fromGross = amount == null;
    if (fromGross) {
      amount = suggestedGross(invoice);
    }
    if (amount == null || amount.signum() <= 0) {
      return null;
    }
    // setScale with UNNECESSARY throws for values such as 10.005, which gives null instead of a
    // rounded amount.
    try {
      return new TransferCode(
        valid.iterator().next(),
        recipient,
        referenceTitle(invoiceNumber),
        amount.setScale(2, RoundingMode.UNNECESSARY),
        invoice.factor ? "" : invoice.sellerNip,
        fromGross);
    } catch (ArithmeticException ignored) {
      return null;
    }
  }

  static BigDecimal declaredAmount(InvoiceDocument invoice) {
    BigDecimal gross = InvoiceDocument.decimal(invoice.gross);
    // With a settlement or a stated due balance, the due balance is used only for a positive
    // single-balance gross with no partial or recorded payments; otherwise suggestedGross refuses
    // under the same condition, so create returns null.
    if (invoice.settlement || !invoice.dueBalance.isEmpty()) {
      if (gross != null && gross.signum() > 0 && hasSingleBalance(invoice) && invoice.partial.isEmpty() && invoice.payments == 0) {
        return InvoiceDocument.decimal(invoice.dueBalance);
      }
      return null;
    }
    BigDecimal declared = invoice.balance();
    // With no declared balance, a single-balance invoice falls back to what remains of the gross
    // after a partial payment.
    if (declared == null && hasSingleBalance(invoice)) return invoice.remainingAfterPartialPayment(gross);
    return declared;
  }

  static BigDecimal suggestedGross(InvoiceDocument invoice) {
    if (!invoice.settlement && invoice.dueBalance.isEmpty() && hasSingleBalance(invoice) && invoice.partial.isEmpty() && invoice.payments == 0) {
      BigDecimal gross = InvoiceDocument.decimal(invoice.gross);
      if (gross != null && gross.signum() > 0) return gross;
    }
    return null;
  }

  static boolean allowsManual(InvoiceDocument invoice, String currency) {
    // A missing or unparseable due balance still allows manual entry; only a zero or negative one
    // blocks it.
    BigDecimal due = InvoiceDocument.decimal(invoice.dueBalance);
    return "PLN".equals(currency)
      && !invoice.splitPayment
      && !invoice.issuerPaid()
      && invoice.creditBalance.isEmpty()
      && (due == null || due.signum() > 0);
  }

  static Set<String> manualAccounts(InvoiceDocument invoice) {
    Set<String> valid = new LinkedHashSet<>();
    for (String account : invoice.factor ? invoice.factorAccounts : invoice.accounts) {
      String normalized = normalizeAccount(account);
      if (normalized != null) valid.add(normalized);
    }
    return valid;
  }

  static TransferCode manual(String account, String recipient, String title, String amount) {
    String normalized = normalizeAccount(account);
    // A comma decimal is accepted, so "12,50" parses as 12.50.
    BigDecimal value = InvoiceDocument.decimal(amount.trim().replace(',', '.'));
    if (normalized == null || value == null || value.signum() <= 0) return null;
    try {
      TransferCode result = new TransferCode(normalized, recipient.trim(), title.trim(), value.setScale(2, RoundingMode.UNNECESSARY), "", false);
      // Unlike create, a result whose cleaned fields left no payload is discarded here.
      return result.payload == null ? null : result;
    } catch (ArithmeticException ignored) {
      return null;
    }
  }

  private static boolean hasSingleBalance(InvoiceDocument invoice) {
    return ("VAT".equals(invoice.type) || "UPR".equals(invoice.type))
      && !invoice.issuerPaid()
      && !invoice.discount
      && invoice.deadlines <= 1
      && invoice.creditBalance.isEmpty();
  }

  static String referenceTitle(String invoiceNumber) {
    String number = invoiceNumber.trim();
    if (number.isEmpty()) return "";
    // "FV/12" is kept as it is, while "123" becomes "FV 123" and "FVX1" becomes "FV FVX1".
    if (number.matches("(?i)^(FV|Faktura)(?:\\s|[0-9/-]).*")) return number;
    return "FV " + number;
  }

  static String normalizeAccount(String account) {
    // Uppercasing lets a lowercase "pl" prefix be stripped; spaces, no-break spaces and hyphens
    // are removed first.
    String value = account.toUpperCase(Locale.ROOT).replaceAll("[\\s\\u00a0\\u202f-]", "");
    if (value.startsWith("PL")) value = value.substring(2);
    if (!value.matches("[0-9]{26}")) return null;
    // IBAN checksum: move check digits and country code ("PL" = 2521) to the end, then mod 97 must be 1
    BigInteger moved = new BigInteger(value.substring(2) + "2521" + value.substring(0, 2));
    return moved.mod(BigInteger.valueOf(97)).intValue() == 1 ? value : null;
  }

  private static String field(String value, int maxLength) {
    // Characters outside the allowed set, including the pipe separator, become spaces, which are
    // then collapsed and trimmed before truncation, so the result may be empty.
    String safe = value.replaceAll("[^a-zA-Z0-9 ,./@#&*_\u00b9\u00e6\u00ea\u00b3\u00f1\u00f3\u0153\u0178\u00bf\u00a5\u00c6\u00ca\u00a3\u00d1\u0179\u00d3\u0152\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u015a\u017b\u00af\\-]", " ")
      .replaceAll(" +", " ").trim();
    return safe.substring(0, Math.min(safe.length(), maxLength));
  }
}
