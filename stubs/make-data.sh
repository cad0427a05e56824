#!/usr/bin/env bash
# Writes the stand-ins' data into target/stub-data (nothing here is committed as a binary):
# the stand-in server's TLS and token-encryption keys (server.p12), the app's trust store, a KSeF
# token and a test certificate with its key (plain and password-encrypted PEM) for company NIP
# 7811111111 (and a token for 7822222222, which has no invoices until some are dropped in),
# sample FA(3) invoices dated around today, and the release feed.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stub-data
# the sample dates are relative to today, so the data is made again on another day
[ -f "$out/server.p12" ] && [ "$(cat "$out/made-on" 2>/dev/null)" = "$(date +%F)" ] && [ "${1:-}" != "--again" ] && exit 0
rm -rf "$out" && mkdir -p "$out/invoices" && date +%F > "$out/made-on"
pass=changeit
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass $pass -alias tls -keyalg RSA -keysize 2048 \
  -validity 3650 -dname "CN=KSeF stand-in" -ext "SAN=dns:api-test.ksef.mf.gov.pl,dns:api-demo.ksef.mf.gov.pl,dns:api.ksef.mf.gov.pl,dns:calvodex.pl,dns:localhost" 2>/dev/null
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass $pass -alias token -keyalg RSA -keysize 2048 \
  -validity 3650 -startdate -1d -dname "CN=KSeF token encryption stand-in" 2>/dev/null
keytool -exportcert -keystore "$out/server.p12" -storepass $pass -alias tls -file "$out/tls.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass $pass -alias ksef -file "$out/tls.crt" 2>/dev/null

nip=7811111111
token="$(date +%Y%m%d)-EC-$(openssl rand -hex 5 | tr a-f A-F)-$(openssl rand -hex 5 | tr a-f A-F)-$(openssl rand -hex 1 | tr a-f A-F)|nip-$nip|$(openssl rand -hex 32)"
printf '%s\n' "$token" > "$out/token.txt"
printf '%s %s\n' "$nip" "$token" > "$out/tokens.txt"
# a second company with no invoices of its own, for invoices dropped in by tests
nip2=7822222222
token2="$(date +%Y%m%d)-EC-$(openssl rand -hex 5 | tr a-f A-F)-$(openssl rand -hex 5 | tr a-f A-F)-$(openssl rand -hex 1 | tr a-f A-F)|nip-$nip2|$(openssl rand -hex 32)"
printf '%s\n' "$token2" > "$out/token2.txt"
printf '%s %s\n' "$nip2" "$token2" >> "$out/tokens.txt"
openssl req -x509 -newkey rsa:2048 -days 730 -subj "/CN=Jan Testowy/serialNumber=NIP-$nip/O=Pracownia Testowa" \
  -addext "keyUsage=critical,digitalSignature" -keyout "$out/company-plain.key" -nodes -out "$out/company.crt" 2>/dev/null
openssl pkcs8 -topk8 -in "$out/company-plain.key" -v2 aes-256-cbc -v2prf hmacWithSHA256 -passout pass:Test-1234 -out "$out/company.key"
printf 'Test-1234\n' > "$out/company-key-password.txt"

day() { date -d "$1 days" +%F; }
# invoice FILE NUMBER ISSUED(days) DUE(days or -) SELLER_NIP SELLER_NAME SELLER_ADDRESS BUYER_NIP BUYER_NAME
#         BUYER_ADDRESS CURRENCY NET VAT GROSS ITEM QTY UNIT UNIT_NET ACCOUNTS PAID(1 or -) [PAYMENT_LINK]
invoice() {
  local accounts="" account
  for account in ${19}; do accounts+="<RachunekBankowy><NrRB>$account</NrRB></RachunekBankowy>"; done
  local due="" paid=""
  [ "$4" != - ] && due="<TerminPlatnosci><Termin>$(day "$4")</Termin></TerminPlatnosci>"
  [ "${20}" = 1 ] && paid="<Zaplacono>1</Zaplacono><DataZaplaty>$(day "$3")</DataZaplaty>"
  [ -n "${21:-}" ] && accounts+="<LinkDoPlatnosci>${21}</LinkDoPlatnosci>"
  cat > "$out/invoices/$1" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<Faktura xmlns="http://crd.gov.pl/wzor/2025/06/25/13775/">
  <Naglowek><KodFormularza kodSystemowy="FA (3)" wersjaSchemy="1-0E">FA</KodFormularza><WariantFormularza>3</WariantFormularza><DataWytworzeniaFa>$(day "$3")T09:00:00Z</DataWytworzeniaFa></Naglowek>
  <Podmiot1><DaneIdentyfikacyjne><NIP>$5</NIP><Nazwa>$6</Nazwa></DaneIdentyfikacyjne><Adres><KodKraju>PL</KodKraju><AdresL1>$7</AdresL1></Adres></Podmiot1>
  <Podmiot2><DaneIdentyfikacyjne><NIP>$8</NIP><Nazwa>$9</Nazwa></DaneIdentyfikacyjne><Adres><KodKraju>PL</KodKraju><AdresL1>${10}</AdresL1></Adres></Podmiot2>
  <Fa>
    <KodWaluty>${11}</KodWaluty><P_1>$(day "$3")</P_1><P_2>$2</P_2>
    <P_13_1>${12}</P_13_1><P_14_1>${13}</P_14_1><P_15>${14}</P_15>
    <Adnotacje><P_16>2</P_16><P_17>2</P_17><P_18>2</P_18><P_18A>2</P_18A></Adnotacje>
    <RodzajFaktury>VAT</RodzajFaktury>
    <FaWiersz><NrWierszaFa>1</NrWierszaFa><P_7>${15}</P_7><P_8A>${17}</P_8A><P_8B>${16}</P_8B><P_9A>${18}</P_9A><P_11>${12}</P_11><P_12>23</P_12></FaWiersz>
    <Platnosc>$paid$due<FormaPlatnosci>6</FormaPlatnosci>$accounts</Platnosc>
  </Fa>
</Faktura>
XML
}
us="Pracownia Testowa sp. z o.o."; usAddress="ul. Długa 5, 00-001 Warszawa"
invoice abakus.xml "FV/12/2026" -12 2 5252222222 "Biuro Rachunkowe Abakus" "ul. Polna 3, 30-001 Kraków" $nip "$us" "$usAddress" \
  PLN 1000.00 230.00 1230.00 "Prowadzenie księgowości" 1 usł. 1000.00 "PL31102010550000000012345678" -
invoice ryza.xml "FV 2026/881" -20 -5 6793333333 "Hurtownia Papieru Ryza" "ul. Kolejowa 10, 60-001 Poznań" $nip "$us" "$usAddress" \
  PLN 400.00 92.00 492.00 "Papier A4 80g" 20 ryza 20.00 "11114020040000300212345678 PL63124010370000000012345678" -
invoice energia.xml "E/2026/5510" -15 5 9555555555 "Energia Miejska S.A." "ul. Prądowa 1, 80-001 Gdańsk" $nip "$us" "$usAddress" \
  PLN 250.00 57.50 307.50 "Energia elektryczna" 1 mc 250.00 "50105014451000009012345678" 1
invoice bajt.xml "INV-2026-044" -6 14 1134444444 "Serwis IT Bajt" "ul. Serwerowa 7, 50-001 Wrocław" $nip "$us" "$usAddress" \
  EUR 100.00 23.00 123.00 "Wsparcie techniczne" 2 h 50.00 "72249000050000460012345678" - "https://bajt.example.pl/platnosc/INV-2026-044"
invoice nowak.xml "FS/7/2026" -3 11 $nip "$us" "$usAddress" 8966666666 "Klient Nowak" "ul. Lipowa 2, 90-001 Łódź" \
  PLN 2000.00 460.00 2460.00 "Projekt wnętrza" 1 usł. 2000.00 "PL50105014451000009012345678" -
# stored a few days before now, in the order issued
touch -d "-10 days" "$out/invoices/ryza.xml"; touch -d "-8 days" "$out/invoices/abakus.xml"
touch -d "-7 days" "$out/invoices/energia.xml"; touch -d "-4 days" "$out/invoices/bajt.xml"; touch -d "-2 days" "$out/invoices/nowak.xml"

cat > "$out/feed.json" <<JSON
{"schema": 1,
 "messages": [
  {"date": "$(day -30)", "title": "Nowy kalendarz płatności", "body": "Kalendarz pokazuje terminy faktur zakupu i dni wystawienia sprzedaży."},
  {"date": "$(day -5)", "title": "Przerwa techniczna KSeF", "body": "W nocy z soboty na niedzielę KSeF może odpowiadać wolniej."}],
 "update": {"versionCode": 2, "version": "1.1", "notes": "Szybsze odświeżanie list faktur.", "url": "https://calvodex.pl/ksef-reader/ksef-reader-1.1.apk"}}
JSON
echo "stub data in $out (token in token.txt, certificate company.crt, key company.key, password in company-key-password.txt)"
