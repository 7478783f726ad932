-- Schema of assets/digitalreplica.db, the database MRDBAdapter copies on first run.
-- Made with: python3 -c "import sqlite3;sqlite3.connect('src/main/assets/digitalreplica.db').executescript(open('src/main/sql/digitalreplica.sql').read())"
-- Documenti keeps the 21 columns of MRDBAdapter.DOCUMENTI_TABLE_CREATE in their order; Config, Purchases and the
-- other tables are created by the code.
CREATE TABLE Documenti (Operasez varchar, Titolo varchar, NomePdf varchar NOT NULL, Copertina blob NOT NULL,
  HaNoteOPreferiti boolean, ID varchar NOT NULL PRIMARY KEY, DataPubblicazione date, Gratuito boolean,
  UltimaApertura date, TitoloDocumento varchar, UltimaPaginaAperta integer DEFAULT 0, Categoria varchar,
  NumeroDocumento varchar, AnnoDocumento varchar, SuffissoTitoloDocumento varchar, DataDownload date, Sku text,
  LastIssueHash text, OnlyShop boolean, Signature text, MetaJson text);
CREATE TABLE Attachments (PageNum integer, PdfName varchar, PdfTitle varchar, PdfnumYear varchar, Note text,
  IsBookmarked boolean, PdfCode varchar, AttachmentDate date);
CREATE TABLE Users (username varchar, password varchar, url varchar, current boolean);
