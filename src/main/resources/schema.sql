-- 白名单：status 1 接口白名单，2 IP白名单；首次建表时写入一条接口白名单
CREATE TABLE IF NOT EXISTS gateway_ignore (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    status INT NOT NULL,
    app_code VARCHAR(64) NOT NULL
) DEFAULT CHARSET = utf8mb4
SELECT '/api/open/*' AS name, 1 AS status, 'BYH' AS app_code;

-- 非法参数
CREATE TABLE IF NOT EXISTS gateway_illegal_param (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    value VARCHAR(255) NOT NULL
) DEFAULT CHARSET = utf8mb4;
