#!/usr/bin/env bash
# Makes the test TLS material of this machine (run once; the outputs are kept in the tree):
#  - src/main/res/raw/beepay: the app's truststore (BKS), holding only the test CA "BeePay Test CA".
#    Its password is the truststore secret that the TWCANamingMembers stand-in hands out (getM2).
#  - src/test/resources/tls/server-trusted.p12: key + chain for 127.0.0.1/localhost, issued by that CA.
#  - src/test/resources/tls/server-untrusted.p12: a self-signed key + certificate for the same
#    names, which the truststore does not hold. Both .p12 files use the password "changeit".
# Usage: scripts/make-truststore.sh <truststore password>
set -euo pipefail
PASS=${1:?truststore password}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
BC=$(ls ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.78.1/bcprov-jdk18on-1.78.1.jar)
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT
cd "$T"
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' > server.ext
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 -subj "/CN=BeePay Test CA/O=BeePay Test" \
  -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=127.0.0.1/O=BeePay Test"
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt -days 3650 -extfile server.ext
cat server.crt ca.crt > chain.crt
openssl pkcs12 -export -inkey server.key -in chain.crt -name server -out "$ROOT/src/test/resources/tls/server-trusted.p12" -passout pass:changeit
openssl req -x509 -newkey rsa:2048 -nodes -keyout self.key -out self.crt -days 3650 -subj "/CN=127.0.0.1/O=BeePay Untrusted" \
  -addext subjectAltName=DNS:localhost,IP:127.0.0.1
openssl pkcs12 -export -inkey self.key -in self.crt -name server -out "$ROOT/src/test/resources/tls/server-untrusted.p12" -passout pass:changeit
rm -f "$ROOT/src/main/res/raw/beepay"
keytool -importcert -noprompt -alias beepay-test-ca -file ca.crt -keystore "$ROOT/src/main/res/raw/beepay" \
  -storetype BKS -storepass "$PASS" -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"
echo "made: src/main/res/raw/beepay, src/test/resources/tls/server-{trusted,untrusted}.p12"
