create table if not exists t_openapi_idempotency (
    idkey varchar(128) not null,
    timeoutdate timestamp not null
);
